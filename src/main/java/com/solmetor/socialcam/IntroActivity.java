/*
 * Runs a three-page onboarding screen: a pager swipes between illustration layouts, and a shared
 * header and message below it cross-fade to the text for the selected page. A page selection goes
 * from the pager listener to updateText, which starts the text fade and calls the matching
 * animatePage method. Page one is started separately, by a post that runs after the pager has laid
 * out. Each animatePage method finds its views through the activity, so that page must already be
 * in the pager. Three flags shared by these methods let each illustration play its staged sequence
 * once per activity instance; later visits just show all its views.
 */
package com.solmetor.socialcam;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.appolica.flubber.Flubber;
import com.appolica.flubber.listener.SimpleAnimatorListener;

import me.relex.circleindicator.CircleIndicator;

public class IntroActivity extends AppCompatActivity {

    private static final String TAG = "IntroActivity";

    /**
     * Durations in milliseconds passed to Flubber; the long one is used only for the final people
     * fade on page one.
     */
    private static final int DEFAULT_ANIMATION_DURATION = 1000;
    private static final int DEFAULT_ANIMATION_DURATION_LONG = 2000;

    /**
     * Set by the matching animatePage method when its sequence starts. These are plain instance
     * fields, so a recreated activity starts with all three false and replays every sequence.
     */
    private boolean pageOneAnimated = false;
    private boolean pageTwoAnimated = false;
    private boolean pageThreeAnimated = false;

    /**
     * These two views sit in the activity layout, outside the pager, and one pair of views serves
     * all three pages; only their text changes.
     */
    private TextView textViewHeader;
    private TextView textViewMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        ViewPager viewPager = (ViewPager) findViewById(R.id.activityIntro_viewpager_main);
        viewPager.setAdapter(new MyPagerAdapter());

        // The adapter was set just above, so the indicator is attached to a pager that already has
        // its three pages.
        CircleIndicator indicator = (CircleIndicator) findViewById(R.id.activityIntro_circleIndicator);
        indicator.setViewPager(viewPager);

        // The get-started link leaves the intro through onBackPressed, the same path the back key
        // takes.
        findViewById(R.id.activityIntro_textView_getStarted).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        textViewHeader = (TextView) findViewById(R.id.activityIntro_textView_header);
        textViewMessage = (TextView) findViewById(R.id.activityIntro_textView_message);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // This is not called for page zero at start-up, so its animation is started
            // separately below. A recreated pager restores its page and calls this before its
            // first layout, so the update is posted to run once the pages exist.
            @Override
            public void onPageSelected(final int position) {
                viewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        updateText(position);
                    }
                });
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // This is posted so it runs after the pager has laid out and instantiated its pages.
        // animatePageOne finds page views through the activity. Run directly in onCreate, those
        // lookups would find no page-one views yet. A pager restored on another page may not
        // hold page one at all; page one then animates when it is selected.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                if (viewPager.getCurrentItem() == 0) {
                    animatePageOne();
                }
            }
        });
    }

    /**
     * Defers to the default back handling unchanged; the get-started click relies on this to leave
     * the screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each page is a plain inflated view, and that view is also the page key returned from
     * instantiateItem, so isViewFromObject matches by identity.
     */
    private class MyPagerAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            // A count of three limits positions to 0, 1 and 2, which are the only cases the switch
            // below and updateText handle.
            return 3;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) container.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The -1 is kept only for a position outside 0..2, which getCount rules out.
            int layoutId = -1;
            switch (position) {
                case 0: {
                    layoutId = R.layout.layout_intro_one;
                    break;
                }
                case 1: {
                    layoutId = R.layout.layout_intro_two;
                    break;
                }
                case 2: {
                    layoutId = R.layout.layout_intro_three;
                    break;
                }
            }

            // The view is inflated with attachToRoot false so it gets the container's layout
            // params, and it is added by hand on the next line.
            View view = inflater.inflate(layoutId, container, false);
            container.addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // A removed page is inflated again from its layout when it comes back, so its views
            // return with their layout visibility. This is why the animatePage methods set
            // visibility explicitly in both branches instead of relying on earlier state.
            container.removeView((View) object);
        }
    }

    /**
     * The text change is a quick cross-fade. The alpha runs from 1 to 0 over 200 ms and then, as
     * one reversed repeat, from 0 back to 1 over another 200 ms, about 400 ms in all. The new text
     * is set in onAnimationRepeat, when both views are fully transparent, so the swap is never
     * seen. The same animation object is started on both views so they fade in step.
     */
    private void updateText(final int position) {
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(200);
        // A repeat count of 1 with REVERSE gives exactly one return pass; a count of 0 would leave
        // the text faded out with no repeat callback to swap it.
        animation.setRepeatCount(1);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Position 2 falls to the else branch. With getCount at 3, no other value reaches
                // here.
                if (position == 0) {
                    textViewHeader.setText("Start an Event");
                    textViewMessage.setText("Start an event in your location and you'll be LIVE");
                } else if (position == 1) {
                    textViewHeader.setText("Snap and Share");
                    textViewMessage.setText("Snap photos in LIVE event and they are automatically shared with people nearby");
                } else {
                    textViewHeader.setText("Control Viewers");
                    textViewMessage.setText("Invite friends or restrict viewers. You decide who gets to see your photos");
                }
            }
        });

        // The illustration for the page starts at the same time as the text fade. It does not wait
        // for the text fade to finish.
        if (position == 0) {
            animatePageOne();
        } else if (position == 1) {
            animatePageTwo();
        } else {
            animatePageThree();
        }
        textViewHeader.startAnimation(animation);
        textViewMessage.startAnimation(animation);
    }

    /**
     * Page one plays in three steps: the map slides up for 1000 ms, then the pointer slides down
     * for 1000 ms, then the three people fade in together over 2000 ms, about 4000 ms in all. Each
     * step starts from the end listener of the step before it.
     */
    private void animatePageOne() {
        final View mapView = findViewById(R.id.layoutIntroOne_imageView_map);
        final View pointerView = findViewById(R.id.layoutIntroOne_imageView_pointer);
        final View peopleOneView = findViewById(R.id.layoutIntroOne_imageView_peopleOne);
        final View peopleTwoView = findViewById(R.id.layoutIntroOne_imageView_peopleTwo);
        final View peopleThreeView = findViewById(R.id.layoutIntroOne_imageView_peopleThree);

        // The sequence has already been started once, so all five views are shown at once with no
        // motion, including on a page that was inflated again.
        if (pageOneAnimated) {
            mapView.setVisibility(View.VISIBLE);
            pointerView.setVisibility(View.VISIBLE);
            peopleOneView.setVisibility(View.VISIBLE);
            peopleTwoView.setVisibility(View.VISIBLE);
            peopleThreeView.setVisibility(View.VISIBLE);
        } else {
            // The flag is set before the chain starts, so selecting the page again while the chain
            // runs takes the branch above and makes every view visible at once.
            pageOneAnimated = true;
            // Hiding every view first keeps later steps from showing before their turn. Each view
            // is then made visible just before its own animation starts.
            mapView.setVisibility(View.INVISIBLE);
            pointerView.setVisibility(View.INVISIBLE);
            peopleOneView.setVisibility(View.INVISIBLE);
            peopleTwoView.setVisibility(View.INVISIBLE);
            peopleThreeView.setVisibility(View.INVISIBLE);

            mapView.setVisibility(View.VISIBLE);
            Flubber.with()
                    .animation(Flubber.AnimationPreset.SLIDE_UP)
                    .duration(DEFAULT_ANIMATION_DURATION)
                    .autoStart(true)
                    .listener(SimpleAnimatorListener.forEnd(new SimpleAnimatorListener.OnAnimationEndListener() {
                        // Runs when the map's slide ends; only then do the pointer's visibility
                        // and animation begin.
                        @Override
                        public void onAnimationEnd(Animator anim) {
                            pointerView.setVisibility(View.VISIBLE);
                            Flubber.with()
                                    .animation(Flubber.AnimationPreset.SLIDE_DOWN)
                                    .duration(DEFAULT_ANIMATION_DURATION)
                                    .autoStart(true)
                                    .listener(SimpleAnimatorListener.forEnd(new SimpleAnimatorListener.OnAnimationEndListener() {
                                        @Override
                                        public void onAnimationEnd(Animator anim) {
                                            // The three people fades start in the same callback,
                                            // so they run side by side rather than one after
                                            // another.
                                            peopleOneView.setVisibility(View.VISIBLE);
                                            Flubber.with()
                                                    .animation(Flubber.AnimationPreset.FADE_IN)
                                                    .duration(DEFAULT_ANIMATION_DURATION_LONG)
                                                    .autoStart(true)
                                                    .createFor(peopleOneView);

                                            peopleTwoView.setVisibility(View.VISIBLE);
                                            Flubber.with()
                                                    .animation(Flubber.AnimationPreset.FADE_IN)
                                                    .duration(DEFAULT_ANIMATION_DURATION_LONG)
                                                    .autoStart(true)
                                                    .createFor(peopleTwoView);

                                            peopleThreeView.setVisibility(View.VISIBLE);
                                            Flubber.with()
                                                    .animation(Flubber.AnimationPreset.FADE_IN)
                                                    .duration(DEFAULT_ANIMATION_DURATION_LONG)
                                                    .autoStart(true)
                                                    .createFor(peopleThreeView);
                                        }
                                    }))
                                    .createFor(pointerView);
                        }
                    }))
                    .createFor(mapView);
        }
    }

    /**
     * Page two plays in three steps. The selfie slides up for 1000 ms. When it ends, group one
     * slides right while groups two and three slide left, each for 1000 ms. When group one's slide
     * ends, the three paths fade in from the right together. The whole sequence takes about 3000
     * ms.
     */
    private void animatePageTwo() {
        final View imageViewSelfie = findViewById(R.id.layoutIntroTwo_imageView_selfieGirl);
        final View imageViewGroupOne = findViewById(R.id.layoutIntroTwo_imageView_people_one);
        final View imageViewGroupTwo = findViewById(R.id.layoutIntroTwo_imageView_people_two);
        final View imageViewGroupThree = findViewById(R.id.layoutIntroTwo_imageView_people_three);
        final View imageViewPathOne = findViewById(R.id.layoutIntroTwo_imageView_path_one);
        final View imageViewPathTwo = findViewById(R.id.layoutIntroTwo_imageView_path_two);
        final View imageViewPathThree = findViewById(R.id.layoutIntroTwo_imageView_path_three);

        // Same pattern as page one: after the first run, every view is shown immediately without
        // animation.
        if (pageTwoAnimated) {
            imageViewSelfie.setVisibility(View.VISIBLE);
            imageViewGroupOne.setVisibility(View.VISIBLE);
            imageViewGroupTwo.setVisibility(View.VISIBLE);
            imageViewGroupThree.setVisibility(View.VISIBLE);
            imageViewPathOne.setVisibility(View.VISIBLE);
            imageViewPathTwo.setVisibility(View.VISIBLE);
            imageViewPathThree.setVisibility(View.VISIBLE);
        } else {
            // Flag first, then all seven views hidden, so only the selfie is visible when the
            // chain begins.
            pageTwoAnimated = true;
            imageViewSelfie.setVisibility(View.INVISIBLE);
            imageViewGroupOne.setVisibility(View.INVISIBLE);
            imageViewGroupTwo.setVisibility(View.INVISIBLE);
            imageViewGroupThree.setVisibility(View.INVISIBLE);
            imageViewPathOne.setVisibility(View.INVISIBLE);
            imageViewPathTwo.setVisibility(View.INVISIBLE);
            imageViewPathThree.setVisibility(View.INVISIBLE);

            imageViewSelfie.setVisibility(View.VISIBLE);
            Flubber.with()
                    .animation(Flubber.AnimationPreset.SLIDE_UP)
                    .duration(DEFAULT_ANIMATION_DURATION)
                    .autoStart(true)
                    .listener(SimpleAnimatorListener.forEnd(new SimpleAnimatorListener.OnAnimationEndListener() {
                        @Override
                        public void onAnimationEnd(Animator anim) {
                            // Only group one carries an end listener, so the paths wait on group
                            // one alone and not on groups two and three.
                            imageViewGroupOne.setVisibility(View.VISIBLE);
                            Flubber.with()
                                    .animation(Flubber.AnimationPreset.SLIDE_RIGHT)
                                    .duration(DEFAULT_ANIMATION_DURATION)
                                    .autoStart(true)
                                    .listener(SimpleAnimatorListener.forEnd(new SimpleAnimatorListener.OnAnimationEndListener() {
                                        @Override
                                        public void onAnimationEnd(Animator anim) {
                                            // The three path fades are started together in this
                                            // callback and finish together 1000 ms later.
                                            imageViewPathOne.setVisibility(View.VISIBLE);
                                            Flubber.with()
                                                    .animation(Flubber.AnimationPreset.FADE_IN_RIGHT)
                                                    .duration(DEFAULT_ANIMATION_DURATION)
                                                    .autoStart(true)
                                                    .createFor(imageViewPathOne);

                                            imageViewPathTwo.setVisibility(View.VISIBLE);
                                            Flubber.with()
                                                    .animation(Flubber.AnimationPreset.FADE_IN_RIGHT)
                                                    .duration(DEFAULT_ANIMATION_DURATION)
                                                    .autoStart(true)
                                                    .createFor(imageViewPathTwo);

                                            imageViewPathThree.setVisibility(View.VISIBLE);
                                            Flubber.with()
                                                    .animation(Flubber.AnimationPreset.FADE_IN_RIGHT)
                                                    .duration(DEFAULT_ANIMATION_DURATION)
                                                    .autoStart(true)
                                                    .createFor(imageViewPathThree);
                                        }
                                    }))
                                    .createFor(imageViewGroupOne);

                            // Groups two and three are started in the same callback as group one,
                            // so they run alongside it rather than after it.
                            imageViewGroupTwo.setVisibility(View.VISIBLE);
                            Flubber.with()
                                    .animation(Flubber.AnimationPreset.SLIDE_LEFT)
                                    .duration(DEFAULT_ANIMATION_DURATION)
                                    .autoStart(true)
                                    .createFor(imageViewGroupTwo);

                            imageViewGroupThree.setVisibility(View.VISIBLE);
                            Flubber.with()
                                    .animation(Flubber.AnimationPreset.SLIDE_LEFT)
                                    .duration(DEFAULT_ANIMATION_DURATION)
                                    .autoStart(true)
                                    .createFor(imageViewGroupThree);
                        }
                    }))
                    .createFor(imageViewSelfie);
        }
    }

    /**
     * Page three plays as a branching chain. The road slides up for 1000 ms, then tree one slides
     * left while tree two slides right. After tree one, people one to three fade in, and after
     * people one, the two paths fade in. After tree two, people four and five fade in, and after
     * people four, the block fades in. Every step lasts 1000 ms, so about 4000 ms in all.
     */
    private void animatePageThree() {
        final View imageRoad = findViewById(R.id.layoutIntroThree_imageView_road);
        final View imageTreeOne = findViewById(R.id.layoutIntroThree_imageView_tree_one);
        final View imageTreeTwo = findViewById(R.id.layoutIntroThree_imageView_tree_two);
        final View imagePeopleOne = findViewById(R.id.layoutIntroThree_imageView_people_one);
        final View imagePeopleTwo = findViewById(R.id.layoutIntroThree_imageView_people_two);
        final View imagePeopleThree = findViewById(R.id.layoutIntroThree_imageView_people_three);
        final View imagePeopleFour = findViewById(R.id.layoutIntroThree_imageView_people_four);
        final View imagePeopleFive = findViewById(R.id.layoutIntroThree_imageView_people_five);
        final View imageBlock = findViewById(R.id.layoutIntroThree_imageView_block);
        final View imagePathOne = findViewById(R.id.layoutIntroThree_imageView_path_one);
        final View imagePathTwo = findViewById(R.id.layoutIntroThree_imageView_path_two);

        // After the first run, all eleven views are shown at once with no animation.
        if (pageThreeAnimated) {
            imageRoad.setVisibility(View.VISIBLE);
            imageTreeOne.setVisibility(View.VISIBLE);
            imageTreeTwo.setVisibility(View.VISIBLE);
            imagePeopleOne.setVisibility(View.VISIBLE);
            imagePeopleTwo.setVisibility(View.VISIBLE);
            imagePeopleThree.setVisibility(View.VISIBLE);
            imagePeopleFour.setVisibility(View.VISIBLE);
            imagePeopleFive.setVisibility(View.VISIBLE);
            imageBlock.setVisibility(View.VISIBLE);
            imagePathOne.setVisibility(View.VISIBLE);
            imagePathTwo.setVisibility(View.VISIBLE);
        } else {
            // The flag is set and all eleven views are hidden before the road, the first step, is
            // shown.
            pageThreeAnimated = true;
            imageRoad.setVisibility(View.INVISIBLE);
            imageTreeOne.setVisibility(View.INVISIBLE);
            imageTreeTwo.setVisibility(View.INVISIBLE);
            imagePeopleOne.setVisibility(View.INVISIBLE);
            imagePeopleTwo.setVisibility(View.INVISIBLE);
            imagePeopleThree.setVisibility(View.INVISIBLE);
            imagePeopleFour.setVisibility(View.INVISIBLE);
            imagePeopleFive.setVisibility(View.INVISIBLE);
            imageBlock.setVisibility(View.INVISIBLE);
            imagePathOne.setVisibility(View.INVISIBLE);
            imagePathTwo.setVisibility(View.INVISIBLE);

            imageRoad.setVisibility(View.VISIBLE);
            Flubber.with()
                    .animation(Flubber.AnimationPreset.SLIDE_UP)
                    .duration(DEFAULT_ANIMATION_DURATION)
                    .autoStart(true)
                    .listener(SimpleAnimatorListener.forEnd(new SimpleAnimatorListener.OnAnimationEndListener() {
                        @Override
                        public void onAnimationEnd(Animator anim) {
                            // Tree one starts the left branch; its end listener drives people one
                            // to three and, through people one, the paths.
                            imageTreeOne.setVisibility(View.VISIBLE);
                            Flubber.with()
                                    .animation(Flubber.AnimationPreset.SLIDE_LEFT)
                                    .duration(DEFAULT_ANIMATION_DURATION)
                                    .autoStart(true)
                                    .listener(SimpleAnimatorListener.forEnd(new SimpleAnimatorListener.OnAnimationEndListener() {
                                        @Override
                                        public void onAnimationEnd(Animator anim) {
                                            // People one alone carries the listener that starts
                                            // the paths, so the paths begin only after its fade
                                            // ends. People two and three only fade.
                                            imagePeopleOne.setVisibility(View.VISIBLE);
                                            Flubber.with()
                                                    .animation(Flubber.AnimationPreset.FADE_IN)
                                                    .duration(DEFAULT_ANIMATION_DURATION)
                                                    .listener(SimpleAnimatorListener.forEnd(new SimpleAnimatorListener.OnAnimationEndListener() {
                                                        @Override
                                                        public void onAnimationEnd(Animator anim) {
                                                            // Both path fades start together 1000 ms after
                                                            // people one appears, 4000 ms after the road began.
                                                            imagePathOne.setVisibility(View.VISIBLE);
                                                            Flubber.with()
                                                                    .animation(Flubber.AnimationPreset.FADE_IN)
                                                                    .duration(DEFAULT_ANIMATION_DURATION)
                                                                    .autoStart(true)
                                                                    .createFor(imagePathOne);

                                                            imagePathTwo.setVisibility(View.VISIBLE);
                                                            Flubber.with()
                                                                    .animation(Flubber.AnimationPreset.FADE_IN)
                                                                    .duration(DEFAULT_ANIMATION_DURATION)
                                                                    .autoStart(true)
                                                                    .createFor(imagePathTwo);
                                                        }
                                                    }))
                                                    .autoStart(true)
                                                    .createFor(imagePeopleOne);

                                            imagePeopleTwo.setVisibility(View.VISIBLE);
                                            Flubber.with()
                                                    .animation(Flubber.AnimationPreset.FADE_IN)
                                                    .duration(DEFAULT_ANIMATION_DURATION)
                                                    .autoStart(true)
                                                    .createFor(imagePeopleTwo);

                                            imagePeopleThree.setVisibility(View.VISIBLE);
                                            Flubber.with()
                                                    .animation(Flubber.AnimationPreset.FADE_IN)
                                                    .duration(DEFAULT_ANIMATION_DURATION)
                                                    .autoStart(true)
                                                    .createFor(imagePeopleThree);
                                        }
                                    }))
                                    .createFor(imageTreeOne);

                            // Tree two is started in the same callback as tree one, so the two
                            // branches of the chain run side by side.
                            imageTreeTwo.setVisibility(View.VISIBLE);
                            Flubber.with()
                                    .animation(Flubber.AnimationPreset.SLIDE_RIGHT)
                                    .duration(DEFAULT_ANIMATION_DURATION)
                                    .autoStart(true)
                                    .listener(SimpleAnimatorListener.forEnd(new SimpleAnimatorListener.OnAnimationEndListener() {
                                        @Override
                                        public void onAnimationEnd(Animator anim) {
                                            // People four carries the listener that reveals the
                                            // block, while people five only fades in alongside it.
                                            imagePeopleFour.setVisibility(View.VISIBLE);
                                            Flubber.with()
                                                    .animation(Flubber.AnimationPreset.FADE_IN)
                                                    .duration(DEFAULT_ANIMATION_DURATION)
                                                    .listener(SimpleAnimatorListener.forEnd(new SimpleAnimatorListener.OnAnimationEndListener() {
                                                        @Override
                                                        public void onAnimationEnd(Animator anim) {
                                                            // The block is the last step of the right branch and
                                                            // fades in only after people four's fade ends.
                                                            imageBlock.setVisibility(View.VISIBLE);
                                                            Flubber.with()
                                                                    .animation(Flubber.AnimationPreset.FADE_IN)
                                                                    .duration(DEFAULT_ANIMATION_DURATION)
                                                                    .autoStart(true)
                                                                    .createFor(imageBlock);
                                                        }
                                                    }))
                                                    .autoStart(true)
                                                    .createFor(imagePeopleFour);

                                            imagePeopleFive.setVisibility(View.VISIBLE);
                                            Flubber.with()
                                                    .animation(Flubber.AnimationPreset.FADE_IN)
                                                    .duration(DEFAULT_ANIMATION_DURATION)
                                                    .autoStart(true)
                                                    .createFor(imagePeopleFive);
                                        }
                                    }))
                                    .createFor(imageTreeTwo);
                        }
                    }))
                    .createFor(imageRoad);
        }
    }
}
