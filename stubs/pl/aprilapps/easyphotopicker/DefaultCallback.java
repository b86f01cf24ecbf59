// Stand-in for EasyImage (pl.aprilapps.easyphotopicker): a small working replacement. Callbacks
// whose error and cancel handlers do nothing unless overridden.
package pl.aprilapps.easyphotopicker;

import java.io.File;

public abstract class DefaultCallback implements EasyImage.Callbacks {

    @Override
    public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
    }

    @Override
    public abstract void onImagePicked(File imageFile, EasyImage.ImageSource source, int type);

    @Override
    public void onCanceled(EasyImage.ImageSource source, int type) {
    }
}
