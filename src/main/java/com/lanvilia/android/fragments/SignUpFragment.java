/*
 * Lets the user set a display name and profile picture, both while signing up and when editing an
 * existing profile. onViewCreated fills the form from the shared IQIUser.getCurrent() object,
 * which every handler here reads and writes. A picture is picked from the gallery or the camera
 * through startActivityForResult. onActivityResult then runs a background task that downsamples
 * and rotates the image and stores it as profile.selected_bitmap. The main button either pushes
 * SignUpCredentialFragment or sends the edited user to updateUser, and the reply arrives later as
 * a UserUpdatedEvent in onEventMainThread.
 */
package com.lanvilia.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanvilia.android.R;
import com.lanvilia.android.activity.MainActivity;
import com.lanvilia.android.controller.IQIController;
import com.lanvilia.android.events.UserUpdatedEvent;
import com.lanvilia.android.fragments.dialogs.LoadingDialogFragment;
import com.lanvilia.android.model.IQIUser;
import com.lanvilia.android.network.IQIClient;
import com.belvadex.library.ga.GAUtils;
import com.belvadex.library.inject.Injector;
import com.belvadex.library.inject.annotations.InjectView;
import com.belvadex.library.utils.AlertDialogUtils;
import com.belvadex.library.utils.BitmapUtils;
import com.makeramen.RoundedImageView;

import eu.inmite.android.lib.validations.form.FormValidator;
import eu.inmite.android.lib.validations.form.annotations.NotEmpty;
import eu.inmite.android.lib.validations.form.callback.SimpleErrorPopupCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class SignUpFragment extends BaseFragment implements MainActivity.ActionBarTitleConfigurer, View.OnClickListener {

    public final static String TAG = SignUpFragment.class.getSimpleName();
    /**
     * The key is prefixed with the fully qualified class name, so it cannot clash with argument
     * keys set by other classes.
     */
    public final static String ARG_EDIT = SignUpFragment.class.getName() + ".ARG_EDIT";

    /**
     * The two request codes let onActivityResult tell a camera result from a gallery result.
     */
    private static final int CAMERA_REQUEST_CODE = 1;
    private static final int GALLERY_REQUEST_CODE = 2;

    /**
     * In the shown code the tasks always pass null for e, so callers judge success by whether
     * bitmap is null.
     */
    public interface OnImageLoadedListener {
        void onImageLoaded(Throwable e, Bitmap bitmap);
    }

    /**
     * This annotation is checked by FormValidator in actionSignUp and actionSave; the order value
     * ranks it among any other validated fields.
     */
    @InjectView(R.id.your_name)
    @NotEmpty(messageId = R.string.required_field, order = 1)
    private EditText mNameEditText;

    @InjectView(R.id.profile_icon)
    private RoundedImageView mUserImageView;

    /**
     * A remote profile picture is downloaded into this view, while pictures chosen on the device
     * are shown in mUserImageView.
     */
    @InjectView(R.id.profile_icon_fb)
    private ImageView mUserFBImageView;

    private boolean mEdit;

    /**
     * This is the file the camera app writes to. It is saved under "uri" in onSaveInstanceState,
     * so onActivityResult still has the same path if the fragment is recreated while the camera is
     * open.
     */
    protected Uri mOutputFileUri;

    public static Bundle createArguments(boolean edit) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_EDIT, edit);
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_signup, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Injection must run before any @InjectView field is used below, otherwise mNameEditText
        // and the image views are still null.
        Injector.inject(this, view);
        Injector.findViewById(view, R.id.profile_icon).setOnClickListener(this);
        Injector.findViewById(view, R.id.signup_button).setOnClickListener(this);
        Injector.findViewById(view, R.id.cancel_button).setOnClickListener(this);

        // Missing arguments mean sign-up mode, not edit mode.
        mEdit = getArguments() != null && getArguments().getBoolean(ARG_EDIT, false);

        // The picture source is chosen in order: a bitmap already picked in this session, then an
        // absolute http or https URL, then a relative path. A relative path such as
        // "avatars/1.jpg" gets the base media URL put in front of it.
        if (IQIUser.getCurrent() != null) {
            mNameEditText.setText(IQIUser.getCurrent().first_name);

            if (IQIUser.getCurrent().profile.selected_bitmap != null) {
                mUserImageView.setImageBitmap(IQIUser.getCurrent().profile.selected_bitmap);
            } else if (IQIUser.getCurrent().profile.profile_picture != null && (IQIUser.getCurrent().profile.profile_picture.startsWith("http://") || IQIUser.getCurrent().profile.profile_picture.startsWith("https://"))) {

                IQIController.getInstance().downloadCircleImage(mUserFBImageView, IQIUser.getCurrent().profile.profile_picture, -1, false, !mEdit);
            } else {
                IQIController.getInstance().downloadCircleImage(mUserFBImageView, String.format("%s%s", IQIClient.getBaseMediaUrl(), IQIUser.getCurrent().profile.profile_picture), -1, false, !mEdit);
            }

        } else {
            // Later handlers such as actionSignUp and setPhotoImage use IQIUser.getCurrent() with
            // no null check.
            new IQIUser().save(false);
        }

        if (mEdit) {
            Button signUpButton = ((Button) Injector.findViewById(view, R.id.signup_button));
            signUpButton.setText(R.string.save);
        }

        // The default target is a fixed file name in the external cache directory, so each new
        // capture overwrites the previous one.
        if (savedInstanceState != null && savedInstanceState.containsKey("uri")) {
            mOutputFileUri = Uri.parse(savedInstanceState.getString("uri"));
        } else {
            File file = new File(getActivity().getExternalCacheDir(), "tmp_avatar.jpg");
            mOutputFileUri = Uri.fromFile(file);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        GAUtils.sendScreenName("Signup");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Sending null clears the tracked screen name while this fragment is not visible.
        GAUtils.sendScreenName(null);
    }

    @Override
    public String getTitle() {
        // The same title is returned in both sign-up and edit mode.
        return getString(R.string.edit_profile);
    }


    /**
     * One listener serves the three buttons registered in onViewCreated, dispatching on view id;
     * the main button's meaning depends on mEdit.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.profile_icon) {
            actionChoosePicture();
        } else if (v.getId() == R.id.signup_button) {
            if (mEdit){
                actionSave();
            } else {
                actionSignUp();
            }
        } else if (v.getId() == R.id.cancel_button) {
            actionCancel();
        }

    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mOutputFileUri != null) {
            outState.putString("uri", mOutputFileUri.toString());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed picks are ignored, so no loading dialog appears and the current
        // picture stays unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CAMERA_REQUEST_CODE) {
                // The camera returns nothing useful in data here; the image is read back from the
                // file it was asked to write.
                final String imageFilename = mOutputFileUri.getPath();

                // The dialog shown here is dismissed in the listener on both success and failure.
                mBaseActivity.getStack().showDialog(LoadingDialogFragment.class, LoadingDialogFragment.TAG);
                // The view's current pixel size becomes the decode target, which limits the memory
                // the decoded bitmap needs.
                new LoadImageFileTask(mUserImageView.getWidth(), mUserImageView.getHeight(), new File(imageFilename), new OnImageLoadedListener() {

                    @Override
                    public void onImageLoaded(final Throwable e, final Bitmap bitmap) {
                        mBaseActivity.getStack().dismissDialog(LoadingDialogFragment.TAG);
                        if (bitmap != null) {
                            setPhotoImage(bitmap);
                        } else {
                            AlertDialogUtils.showErrorAlertDialog(getActivity(), getString(R.string.error_occurred));
                        }

                    }
                }).execute();
            } else if (requestCode == GALLERY_REQUEST_CODE) {

                // The picked content URI is kept apart from mOutputFileUri, which stays the file
                // the camera writes to.
                Uri pickedUri = data.getData();

                // The gallery path mirrors the camera path but decodes through the content
                // resolver instead of a file path.
                mBaseActivity.getStack().showDialog(LoadingDialogFragment.class, LoadingDialogFragment.TAG);
                new LoadImageUriTask(mUserImageView.getWidth(), mUserImageView.getHeight(), pickedUri, new OnImageLoadedListener() {

                    @Override
                    public void onImageLoaded(final Throwable e, final Bitmap bitmap) {
                        mBaseActivity.getStack().dismissDialog(LoadingDialogFragment.TAG);
                        if (bitmap != null) {
                            setPhotoImage(bitmap);
                        } else {
                            AlertDialogUtils.showErrorAlertDialog(getActivity(), getString(R.string.error_occurred));
                        }

                    }
                }).execute();
            }

        }

    }

    /**
     * On success the fragment is popped the same way as Cancel. On failure the message of the
     * error's cause is shown.
     */
    public void onEventMainThread(UserUpdatedEvent event) {
        mBaseActivity.getStack().dismissDialog(LoadingDialogFragment.TAG);
        if (event.getError() == null) {
            actionCancel();
        } else {
            AlertDialogUtils.showErrorAlertDialog(getActivity(), event.getError().getCause().getMessage());
        }
    }

    /**
     * The gallery must be option 0 and the camera option 1 to match the order of the options
     * array. Devices without a camera go straight to the gallery.
     */
    private void actionChoosePicture() {
        Resources res = getActivity().getResources();

        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

            final CharSequence[] options = {res.getString(R.string.take_from_gallery), res.getString(R.string.take_from_camera)};
            AlertDialog.Builder builderDialog = new AlertDialog.Builder(getActivity());
            builderDialog.setTitle(null);
            builderDialog.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (which == 0) takeFromGallery();
                    else if (which == 1) takeFromCamera();

                    dialog.dismiss();
                }
            });
            builderDialog.show();
        } else {
            takeFromGallery();
        }
    }

    private void actionCancel() {
        mBaseActivity.getStack().pop(true);
    }

    /**
     * Sign-up requires a picture, either a stored profile_picture or a bitmap picked in this
     * session. Nothing is sent to the server here: the name is kept on the current user and the
     * flow moves on to the credentials step.
     */
    private void actionSignUp() {
        if (TextUtils.isEmpty(IQIUser.getCurrent().profile.profile_picture) && IQIUser.getCurrent().profile.selected_bitmap == null) {
            Toast.makeText(getActivity(), R.string.alert_image, Toast.LENGTH_SHORT).show();
        } else {
            if (FormValidator.validate(getActivity(), this, new SimpleErrorPopupCallback(getActivity()))) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

                IQIUser.getCurrent().first_name = mNameEditText.getText().toString();

                // push only queues the transaction; commit applies it.
                mBaseActivity.getStack().push(SignUpCredentialFragment.class, SignUpCredentialFragment.TAG);
                mBaseActivity.getStack().commit();

            }
        }
    }

    /**
     * Edit mode validates the name, copies it and any newly picked image onto the current user,
     * and sends the whole user to updateUser. The loading dialog stays up until onEventMainThread
     * receives the result.
     */
    private void actionSave() {
        if (FormValidator.validate(getActivity(), this, new SimpleErrorPopupCallback(getActivity()))) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

            // user
            IQIUser user = IQIUser.getCurrent();
            user.first_name = mNameEditText.getText().toString();

            // image
            if (IQIUser.getCurrent().profile.selected_bitmap != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so Bitmap.compress ignores the quality value of 80 for this
                // format.
                IQIUser.getCurrent().profile.selected_bitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);

                // NO_WRAP gives one line with no newline characters. Base64 output is plain ASCII,
                // so reading it as UTF-8 keeps it intact. After this, profile_picture holds
                // encoded image data rather than a URL or path.
                byte[] data = android.util.Base64.encode(baos.toByteArray(), android.util.Base64.NO_WRAP);
                try {
                    user.profile.profile_picture = new String(data, "utf-8");
                } catch (UnsupportedEncodingException ignore) {
                }
            }

            mBaseActivity.getStack().showDialog(LoadingDialogFragment.class, LoadingDialogFragment.TAG);
            IQIController.getInstance().updateUser(user);

        }
    }

    private void takeFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, "Seleziona immagine"), GALLERY_REQUEST_CODE);
    }

    private void takeFromCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        try {
            // "output" is the value of MediaStore.EXTRA_OUTPUT; it tells the camera app to write
            // the full-size image to mOutputFileUri.
            cameraIntent.putExtra("output", mOutputFileUri);
            cameraIntent.putExtra("return-data", true);
            startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE);
        } catch (Exception e) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.camera_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The bitmap is stored on the shared user as well as shown. actionSignUp's picture check,
     * actionSave's upload and the prefill in onViewCreated all read it from there.
     */
    private void setPhotoImage(Bitmap bitmap) {
        IQIUser.getCurrent().profile.selected_bitmap = bitmap;
        mUserImageView.setImageBitmap(bitmap);
    }

    /**
     * AsyncTask to load an image to ImageView and avoid OutOfMemoryError exception
     */
    private abstract class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {

        /**
         * mOutputWidth and mOutputHeight are the target size, taken from the image view when the
         * task is created.
         */
        private int mOutputWidth;
        private int mOutputHeight;
        private OnImageLoadedListener mListener;

        public LoadImageTask(int outputWidth, int outputHeight, OnImageLoadedListener listener) {
            this.mOutputWidth = outputWidth;
            this.mOutputHeight = outputHeight;
            this.mListener = listener;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // This runs on a background thread, so both decode passes and the rotation stay off
            // the UI thread.
            return loadResizedImage();
        }

        /**
         * onPostExecute runs on the main thread, so the listener can touch views and dialogs
         * directly. A null bitmap is the only failure signal passed on.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (mListener != null) {
                mListener.onImageLoaded(null, bitmap);
            }
        }

        /**
         * The first pass sets inJustDecodeBounds, so it reads only the image size into options
         * without allocating pixels. The second pass decodes with a sample size based on that
         * size. For a 200x300 view, the smaller side passed is 200 and the pixel budget is 60000.
         */
        private Bitmap loadResizedImage() {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = BitmapUtils.computeSampleSize(options, Math.min(mOutputHeight, mOutputWidth), mOutputHeight * mOutputWidth);

            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inPurgeable = true;
            options.inDither = false;
            // A reusable 32 KB scratch buffer for the decoder.
            options.inTempStorage = new byte[32 * 1024];

            Bitmap bitmap = decode(options);

            // Rotation is applied only to a successfully decoded bitmap.
            return bitmap == null ? null : rotateImage(bitmap);
        }

        protected abstract int getImageOrientation() throws IOException;

        protected abstract Bitmap decode(BitmapFactory.Options options);

        private boolean checkSize(boolean w, boolean h) {
            return (w || h);
        }

        /**
         * The angle comes from the subclass. When createBitmap returns a new object, the unrotated
         * original is recycled to free its memory. An IOException while reading the orientation
         * leaves the image unrotated.
         */
        private Bitmap rotateImage(Bitmap bitmap) {
            if (bitmap == null) {
                return null;
            }

            Bitmap rotatedBitmap = bitmap;
            try {
                // Rotate image if needed
                int angle = getImageOrientation();
                if (angle != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(angle);
                    rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    //noinspection ObjectEquality
                    if (rotatedBitmap != bitmap) {
                        bitmap.recycle();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return rotatedBitmap;
        }
    }

    private class LoadImageFileTask extends LoadImageTask {

        private final File mImageFile;

        public LoadImageFileTask(int outputWidth, int outputHeight, File file, OnImageLoadedListener listener) {
            super(outputWidth, outputHeight, listener);
            this.mImageFile = file;
        }

        @Override
        protected int getImageOrientation() throws IOException {
            // EXIF data is read from the same file the camera wrote.
            ExifInterface exif = new ExifInterface(mImageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            int angle = 0;

            // Only the three pure rotations map to degrees, for example ORIENTATION_ROTATE_90
            // gives 90. Mirrored or unknown values leave the angle at 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    angle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    angle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    angle = 270;
                    break;
            }

            return angle;
        }

        @Override
        protected Bitmap decode(BitmapFactory.Options options) {
            // This is called twice per load, once for the bounds pass and once for the real
            // decode.
            return BitmapFactory.decodeFile(mImageFile.getAbsolutePath(), options);
        }
    }

    private class LoadImageUriTask extends LoadImageTask {

        private final Uri mUri;


        public LoadImageUriTask(int outputWidth, int outputHeight, Uri uri, OnImageLoadedListener listener) {
            super(outputWidth, outputHeight, listener);
            this.mUri = uri;
        }

        @Override
        protected int getImageOrientation() throws IOException {
            // The MediaStore orientation column already holds degrees, so it is returned as is.
            // Zero rows, several rows, or a null cursor give 0, and the cursor is closed on every
            // path.
            Cursor cursor = getActivity().getContentResolver().query(mUri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
            if (cursor != null && cursor.getCount() == 1) {
                cursor.moveToFirst();
                int orientation = cursor.getInt(0);
                cursor.close();
                return orientation;
            }
            if (cursor != null) {
                cursor.close();
            }
            return 0;
        }

        @Override
        protected Bitmap decode(BitmapFactory.Options options) {

            Bitmap bitmap = null;
            try {
                // A new descriptor is opened on each of the two decode passes because the first
                // pass consumes the stream. Any exception, including an unreadable URI, produces a
                // null bitmap.
                AssetFileDescriptor fileDescriptor = getActivity().getContentResolver().openAssetFileDescriptor(mUri, "r");
                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
                fileDescriptor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }


    }
}
