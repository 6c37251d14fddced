/*
 * Shows, creates or edits one dream. The dream and an edit flag travel in the arguments as JSON
 * and a boolean, and are parsed before the adapter is built; the adapter calls back for save,
 * delete, share, edit and similar-dream actions. Save validates the dream and posts it through
 * IQIController, while delete asks for confirmation first. Each shows the loading view and waits
 * for a DreamFetchedEvent or DreamDeletedEvent, which pops the screen on success or shows the
 * error.
 */
package com.lanvilia.android.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.lanvilia.android.R;
import com.lanvilia.android.adapters.DreamDetailAdapter;
import com.lanvilia.android.controller.IQIController;
import com.lanvilia.android.events.DreamDeletedEvent;
import com.lanvilia.android.events.DreamFetchedEvent;
import com.lanvilia.android.model.IQIDream;
import com.lanvilia.android.model.IQIDreamType;
import com.lanvilia.android.network.IQIClient;
import com.lanvilia.android.receivers.ReminderReceiver;
import com.google.gson.Gson;
import com.belvadex.library.ga.GAUtils;
import com.belvadex.library.utils.AlertDialogUtils;

import org.codechimp.apprater.AppRater;

public class DreamDetailFragment extends BaseListFragment implements DreamDetailAdapter.OnActionsListener {

    public static final String TAG = DreamDetailFragment.class.getSimpleName();

    public static final String ARG_DREAM = DreamDetailFragment.class.getName() + ".ARG_DREAM";
    public static final String ARG_EDIT = DreamDetailFragment.class.getName() + ".ARG_EDIT";

    private DreamDetailAdapter mAdapter;
    private IQIDream mDream;
    /**
     * true opens the adapter in edit mode; onEditDream can switch it on later, but nothing here
     * switches it back off.
     */
    private boolean mEdit;

    /**
     * A null dream becomes a new IQIDream, so arguments built here always hold JSON; the Gson
     * round trip gives the screen its own copy.
     */
    public static Bundle createArguments(IQIDream dream, boolean edit) {
        if (dream == null) {
            dream = new IQIDream();
        }
        String data = new Gson().toJson(dream);

        Bundle args = new Bundle();
        args.putString(ARG_DREAM, data);
        args.putBoolean(ARG_EDIT, edit);

        return args;
    }

    @Override
    public void onStart() {
        super.onStart();
        // An id of 0 is reported as adding a dream; any other id is reported as editing or
        // viewing, depending on mEdit.
        if (mDream.id == 0L) {
            GAUtils.sendScreenName("Add Dream");
        } else {
            GAUtils.sendScreenName(mEdit ? "Edit Dream" : "Dream Details");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        GAUtils.sendScreenName(null);
    }

    @Override
    public String getTitle() {
        return getString(R.string.dream_detail);
    }

    @Override
    protected DreamDetailAdapter getAdapter() {
        if (mAdapter == null) {
            mAdapter = new DreamDetailAdapter(getActivity());
            mAdapter.setDream(mDream);
            mAdapter.setListener(this);
            mAdapter.setEdit(mEdit);
        }
        return mAdapter;
    }

    /**
     * Missing arguments leave mEdit false and mDream a new dream; this runs from onCreate before
     * getAdapter reads both.
     */
    @Override
    protected void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            String data = args.getString(ARG_DREAM);
            if (data != null) {
                mDream = new Gson().fromJson(data, IQIDream.class);
            }
            mEdit = args.getBoolean(ARG_EDIT, false);
        }

        if (mDream == null) {
            mDream = new IQIDream();
        }
    }

    @Override
    protected void fetchData(int page) {

    }

    public void onEventMainThread(DreamFetchedEvent event) {
        // Only the screen on top saved it: a detail under another screen is detached.
        if (isDetached()) return;
        loadMoreCompleted();
        hideLoadingView();


        // Success runs the reminder and rating calls and then pops this screen; failure keeps the
        // screen open and shows the error so the user can retry.
        if (event.getError() == null) {
            ReminderReceiver.scheduleReminder(null);

            // Rater
            AppRater.app_launched(mBaseActivity, 0, 1, 0, 1);
            mBaseActivity.getStack().pop(true);
        } else {
            showEmptyView(getString(R.string.error), event.getError().getCause().getLocalizedMessage());
        }
    }

    public void onEventMainThread(DreamDeletedEvent event) {
        if (isDetached()) return;
        loadMoreCompleted();
        hideLoadingView();

        // Follows the same pattern as the save handler: it pops on success and shows the error on
        // failure.
        if (event.getError() == null) {
            mBaseActivity.getStack().pop(true);
        } else {
            showEmptyView(getString(R.string.error), event.getError().getCause().getLocalizedMessage());
        }
    }

    @Override
    public void onSimilarDreams(IQIDream dream) {
        // The tag includes the dream id, so similar-dream lists for different dreams get distinct
        // tags on the stack.
        mBaseActivity.getStack().push(JournalFragment.class, JournalFragment.TAG + dream.id, JournalFragment.createArguments(dream));
        mBaseActivity.getStack().commit();
    }

    @Override
    public void onEditDream(IQIDream dream) {
        // Uses mAdapter directly, which getAdapter has already created, because this callback
        // comes from that adapter; the scroll brings the first row into view.
        mAdapter.setEdit(true);
        getListView().setSelection(0);
    }

    @Override
    public void onShareDream(IQIDream dream) {
        // Builds the web link from the base URL; e.g. id 42 gives the base followed by dreams/42,
        // so the base has to end with a slash for the link to join correctly.
        String url = String.format("%sdreams/%d", IQIClient.getWebBaseUrl(), dream.id);

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        share.putExtra(Intent.EXTRA_TEXT, url);

        startActivity(Intent.createChooser(share, getString(R.string.share_dream)));
    }

    @Override
    public void onSaveDream(IQIDream dream) {

        // Checks run in this order and stop at the first failure, showing one warning and posting
        // nothing; e.g. a title of three spaces trims to empty and gets the title warning, even if
        // the narration is empty too.
        if (dream.mood == null) {
            AlertDialogUtils.showWarningAlertDialog(mBaseActivity, getString(R.string.alert_mood));
        } else if (dream.emotions.size() == 0) {
            AlertDialogUtils.showWarningAlertDialog(mBaseActivity, getString(R.string.alert_emotion));
        } else if (dream.colours.size() == 0) {
            AlertDialogUtils.showWarningAlertDialog(mBaseActivity, getString(R.string.alert_colors));
        } else if (dream.title == null || dream.title.trim().length() == 0) {
            AlertDialogUtils.showWarningAlertDialog(mBaseActivity, getString(R.string.alert_title));
        } else if (dream.narration == null || dream.narration.trim().length() == 0) {
            AlertDialogUtils.showWarningAlertDialog(mBaseActivity, getString(R.string.alert_narration));
        } else {
            // Empty types default to normal once the checks pass.
            if (dream.types.size() == 0) {
                dream.types.add(IQIDreamType.normal);
            }

            // The loading view stays until the DreamFetchedEvent handler hides it.
            showLoadingView();
            IQIController.getInstance().postDream(dream);
        }
    }

    @Override
    public void onDeleteDream(final IQIDream dream) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mBaseActivity);
        builder.setTitle(R.string.delete_dream);
        builder.setMessage(R.string.delete_dream_prompt);
        // No just closes the dialog; only Yes shows loading and requests the delete, whose result
        // comes back as a DreamDeletedEvent.
        builder.setNegativeButton(android.R.string.no, null);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                showLoadingView();
                IQIController.getInstance().deleteDream(dream);
            }

        });
        builder.show();
    }

}
