/*
 * Declares an empty model type with no fields or behaviour of its own.
 */
package com.solmetor.socialcam.models;

public class FriendLiveEvent {
}
