/*
 * Shows the first screen, with a get-started button and a sign-in button, and reports it as
 * "Welcome" from onStart until onStop clears the screen name. Both buttons are handled by this
 * fragment's onClick, which picks an action by view id. Each action changes the activity's
 * fragment stack: sign-in pushes SignInFragment and get-started replaces with GetStartedFragment.
 * Each of those calls is followed by commit.
 */
package com.lanvilia.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvilia.android.R;
import com.belvadex.library.ga.GAUtils;
import com.belvadex.library.inject.Injector;

public class WelcomeFragment extends BaseFragment implements View.OnClickListener {

	public static final String TAG = WelcomeFragment.class.getSimpleName();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_welcome, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		Injector.findViewById(view, R.id.getstarted_button).setOnClickListener(this);
		Injector.findViewById(view, R.id.signin_button).setOnClickListener(this);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		GAUtils.sendScreenName("Welcome");
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		GAUtils.sendScreenName(null);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.getstarted_button) {
			actionGetStarted();
		} else if (view.getId() == R.id.signin_button) {
			actionSignIn();
		}
	}

	private void actionSignIn() {
		// Sign-in uses push, while get-started uses replace. Both then call commit on the same
		// stack.
		mBaseActivity.getStack().push(SignInFragment.class, SignInFragment.TAG);
		mBaseActivity.getStack().commit();
		
	}

	private void actionGetStarted() {
		mBaseActivity.getStack().replace(GetStartedFragment.class, GetStartedFragment.TAG);
		mBaseActivity.getStack().commit();
	}
}
