/*
 * Shows an introductory screen with a four-page swipeable pager of step images and texts, a page
 * indicator, and buttons that lead to sign-in or sign-up. The pager adapter is built in
 * onCreateView from the inflater. It is attached to the pager and indicator in onViewCreated, once
 * the injected views exist. Both buttons route through onClick, which pushes the matching fragment
 * onto the activity stack. onStart sets the reported screen name and onStop clears it.
 */
package com.lanvilia.android.fragments;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvilia.android.R;
import com.belvadex.library.ga.GAUtils;
import com.belvadex.library.inject.Injector;
import com.belvadex.library.inject.annotations.InjectView;
import com.viewpagerindicator.PageIndicator;

public class GetStartedFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = GetStartedFragment.class.getSimpleName();

    /**
     * Read only after Injector.inject runs in onViewCreated, so nothing in onCreateView may touch
     * it.
     */
    @InjectView(R.id.pager)
    private ViewPager mViewPager;

    @InjectView(R.id.pager_indicator)
    PageIndicator mIndicator;

    private StepPagerAdapter mPagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_getstarted, container, false);
        // Created before the views are injected and kept in a field so that onViewCreated can hand
        // it to the pager.
        mPagerAdapter = new StepPagerAdapter(inflater);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before the two lines below, which read the injected pager and indicator fields.
        Injector.inject(this, view);

        mViewPager.setAdapter(mPagerAdapter);
        // The indicator takes its pages from the pager's adapter, so setAdapter has to come first.
        mIndicator.setViewPager(mViewPager);

        Injector.findViewById(view, R.id.signin_button).setOnClickListener(this);
        Injector.findViewById(view, R.id.signup_button).setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop, which sends null so the name is cleared once this screen stops.
        GAUtils.sendScreenName("Get Started");
    }

    @Override
    public void onStop() {
        super.onStop();
        GAUtils.sendScreenName(null);
    }

    //--------------------------------------------------------------------------------------------
    // OnClickListener Methods
    //--------------------------------------------------------------------------------------------

    @Override
    public void onClick(View view) {
        // Dispatches by view id; a click from any other view does nothing.
        if(view.getId() == R.id.signin_button)
            actionSignIn();
        else if(view.getId() == R.id.signup_button)
            actionSignUp();
    }

    //--------------------------------------------------------------------------------------------
    // Private Methods
    //--------------------------------------------------------------------------------------------

    private void actionSignIn() {
        // Navigation is a push of the fragment class with its TAG, followed by a commit on the
        // same stack.
        mBaseActivity.getStack().push(SignInFragment.class, SignInFragment.TAG);
        mBaseActivity.getStack().commit();
    }

    private void actionSignUp() {
        mBaseActivity.getStack().push(SignUpFragment.class, SignUpFragment.TAG);
        mBaseActivity.getStack().commit();
    }

    //--------------------------------------------------------------------------------------------
    // Views Adapters
    //--------------------------------------------------------------------------------------------

    private static class StepPagerAdapter extends PagerAdapter {

        /**
         * The inflater passed in from onCreateView, used to build every page view.
         */
        private LayoutInflater mLayoutInflater;

        public StepPagerAdapter(LayoutInflater inflater) {
            mLayoutInflater = inflater;
        }

        @Override
        public int getCount() {
            // Fixed at four pages, positions 0 to 3, matching the four cases in instantiateItem; a
            // fifth page would need its own case or it would keep the layout's defaults.
            return 4;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // is enough.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // attachToRoot is false so the view can be filled in before it is added to the
            // collection below.
            View v = mLayoutInflater.inflate(R.layout.getstarted_step_view, collection, false);
            // Each position sets the image, title and subtitle of one step; for example, position
            // 2 shows the journal image with the step 3 strings.
            switch (position){
                case 0:
                    ((ImageView)Injector.findViewById(v, R.id.step_image)).setImageResource(R.drawable.ic_guide_alarm);
                    ((TextView)Injector.findViewById(v, R.id.step_title)).setText(R.string.step_1_title);
                    ((TextView)Injector.findViewById(v, R.id.step_subtitle)).setText(R.string.step_1_subtitle);
                    break;
                case 1:
                    ((ImageView)Injector.findViewById(v, R.id.step_image)).setImageResource(R.drawable.ic_guide_log);
                    ((TextView)Injector.findViewById(v, R.id.step_title)).setText(R.string.step_2_title);
                    ((TextView)Injector.findViewById(v, R.id.step_subtitle)).setText(R.string.step_2_subtitle);
                    break;
                case 2:
                    ((ImageView)Injector.findViewById(v, R.id.step_image)).setImageResource(R.drawable.ic_guide_journal);
                    ((TextView)Injector.findViewById(v, R.id.step_title)).setText(R.string.step_3_title);
                    ((TextView)Injector.findViewById(v, R.id.step_subtitle)).setText(R.string.step_3_subtitle);
                    break;
                // The last step has no picture: the image view is cleared instead of being given a
                // drawable.
                case 3:
                    ((ImageView)Injector.findViewById(v, R.id.step_image)).setImageBitmap(null);
                    ((TextView)Injector.findViewById(v, R.id.step_title)).setText(R.string.step_4_title);
                    ((TextView)Injector.findViewById(v, R.id.step_subtitle)).setText(R.string.step_4_subtitle);
                    break;
            }
            // The pager shows only views the adapter adds itself; destroyItem removes the same
            // view again.
            collection.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // The key is the view returned by instantiateItem, so it can be cast back and removed.
            collection.removeView((View) view);
        }
    }
}
