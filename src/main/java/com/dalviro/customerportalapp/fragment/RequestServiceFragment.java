/*
 * Lets the user write a service request, attach photos from the gallery or camera, and post it as
 * a multipart form. When the view is first created, it fetches the request-service state from the
 * server, which decides whether the emergency checkbox is shown or the screen is left. The photo
 * button checks the storage permission and builds a chooser that also offers the camera, writing
 * to a prepared temp file. The result callback turns the picked Uri, or that temp file, into a
 * File in photos plus a thumbnail. Submitting reads the description and sends photos and flags,
 * and both HTTP replies come back through onTaskComplete, keyed by task id.
 */
package com.dalviro.customerportalapp.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.dalviro.customerportalapp.Log;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.net.http.FormType;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.HttpTask;
import com.dalviro.customerportalapp.task.SubmitFormTask;
import com.dalviro.customerportalapp.text.RequiredTextField;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class RequestServiceFragment extends DefaultFragment {
    private static final String TAG = "RequestServiceFragment";

    /**
     * Task id for fetching the request service state.
     */
    private static final int TASK_GET_REQUEST_SERVICE_STATE = 4;

    /**
     * Task id for submitting the service request.
     */
    private static final int TASK_SEND_SERVICE_REQUEST = 2;

    /**
     * Limit on attached photos: the camera callback refuses a result once photos holds this many,
     * so a sixth pick with 5 attached only shows the plural limit toast with quantity 5.
     */
    private static final int MAX_PHOTOS = 5;

    /**
     * Row holding one thumbnail per entry in photos; the thumbnail delete dialog removes a view
     * and its file together.
     */
    private LinearLayout imageContainer;

    /**
     * Files sent with the request, in the order picked; recreated empty each time onCreateView
     * runs.
     */
    private List<File> photos;

    private Button btnSubmit;
    private TextInputEditText etDescription;
    private CheckBox cbBB;
    private HorizontalScrollView hsv;

    /**
     * Temp file the camera writes into; set each time the chooser is built and read back when the
     * result carries no Uri.
     */
    private File cameraPhotoFile;
    /**
     * Content Uri for cameraPhotoFile, passed to the camera through EXTRA_OUTPUT and later decoded
     * into the thumbnail bitmap.
     */
    private Uri cameraPhotoUri;

    private ActivityResultLauncher<Intent> cameraLauncher;
    private ActivityResultLauncher<String> permissionLauncher;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Activity-result launchers have to be registered before the fragment is started, so they
        // are created here rather than on a click.
        permissionLauncher = registerPermissionLauncher();
        cameraLauncher = registerCameraLauncher();
    }

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setTitle(R.string.title_request_service);
        View rootView = inflater.inflate(R.layout.fragment_request_service, container, false);

        hideMenuLoader();

        imageContainer = rootView.findViewById(R.id.gl_photos);
        btnSubmit = rootView.findViewById(R.id.btn_submit);
        etDescription = rootView.findViewById(R.id.et_description);
        cbBB = rootView.findViewById(R.id.cb_bb);
        hsv = rootView.findViewById(R.id.hsv);

        // Starts with no photos whenever the view is built, matching the freshly inflated, empty
        // thumbnail container.
        photos = new ArrayList<>(0);

        Button btnAddPhoto = rootView.findViewById(R.id.btn_add_photo);
        btnAddPhoto.setOnClickListener(v -> launchPhotoSelectorIntent());

        Button btnSubmit = rootView.findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(v -> sendServiceRequest());

        // The state is fetched only on first creation; a recreated view does not ask the server
        // again.
        if (savedInstanceState == null) {
            getData();
        }

        return rootView;
    }

    @Override
    protected final void getData() {
        // The state route is built from the current account name; the reply goes to onTaskComplete
        // under TASK_GET_REQUEST_SERVICE_STATE.
        new HttpTask(HttpRequestMethod.GET, getString(R.string.route_request_service_state,
                User.getInstance().getAccountName()))
                .listener(TASK_GET_REQUEST_SERVICE_STATE, this)
                .execute();
    }

    private void launchPhotoSelectorIntent() {
        final Activity activity = getActivity();

        if (activity != null) {
            // Without read access to external storage the permission prompt is shown instead; a
            // grant re-runs this method through permissionLauncher.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Intent galleryIntent = new Intent(Intent.ACTION_PICK);
                galleryIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        "image/jpg");

                Intent chooserIntent = Intent.createChooser(galleryIntent,
                        getString(R.string.intent_select_photo));

                // Create intent to take a picture and return associated Uri
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The prefix is JPEG_ plus the time as yyyyMMdd_HHmmss and an underscore;
                // createTempFile appends random characters and .jpg.
                String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                String imageFileName = "JPEG_" + timestamp + "_";
                try {
                    cameraPhotoFile = File.createTempFile(imageFileName, ".jpg",
                            activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
                    cameraPhotoFile.deleteOnExit();

                    // The camera receives a FileProvider content Uri rather than a raw path, so it
                    // can write into the app's pictures directory.
                    cameraPhotoUri = FileProvider.getUriForFile(activity, "com.dalviro.utilitynexus.athensub.fileprovider", cameraPhotoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri);

                    // The camera is offered only when the file and Uri were created; on failure
                    // the chooser holds just the gallery pick and still launches.
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePictureIntent});
                } catch (IOException | IllegalArgumentException e) {
                    Log.e(TAG, "Image file could not be created");
                }

                cameraLauncher.launch(chooserIntent);
            } else {
                permissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        } else {
            Log.w(TAG, "launchPhotoSelectorIntent(): Activity is null");
        }
    }

    private ActivityResultLauncher<Intent> registerCameraLauncher() {
        return registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    Intent data = result.getData();

                    // A cancelled picker is ignored silently. No toast is shown in that case. A
                    // camera may answer with no result Intent, since it wrote to EXTRA_OUTPUT.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        //Uri will be null if camera intent was used or if intent failed
                        Uri photoUri = data != null ? data.getData() : null;

                        //Resolved Image file
                        final File image;
                        final Bitmap bitmap;

                        // Gallery result: the image is decoded for the thumbnail and its file path
                        // looked up, since the upload needs a File.
                        if (photoUri != null){
                            bitmap = getPhotoBitmap(photoUri);
                            Uri uri = getAbsolutePhotoPath(photoUri);

                            if (uri != null && uri.getPath() != null){
                                image = new File(uri.getPath());
                            }else{
                                image = null;
                            }
                        }else{
                            // Camera result: the picture is in the temp file prepared when the
                            // chooser was built.
                            bitmap = getPhotoBitmap(cameraPhotoUri);
                            image = cameraPhotoFile;
                        }

                        // Both a decoded bitmap and an existing file are required; otherwise
                        // nothing is added and the error toast is shown.
                        if (image != null && bitmap != null && image.exists()) {
                            if (photos.size() < MAX_PHOTOS) {
                                photos.add(image);
                                createThumbnailView(bitmap, image);
                            } else {
                                Log.d(TAG, "Photo not added");
                                Toast.makeText(getContext(), getResources().getQuantityString(R.plurals.error_max_photos, MAX_PHOTOS, MAX_PHOTOS), Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Log.w(TAG, "Could not get photo");
                            Toast.makeText(getContext(), getString(R.string.error_null_photo),
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                });
    }

    private ActivityResultLauncher<String> registerPermissionLauncher() {
        return registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                result -> {
                    // A denial ends silently; a grant opens the chooser that the first click could
                    // not.
                    if (result)
                        launchPhotoSelectorIntent();
                });
    }

    /**
     * Decodes the full image behind the Uri through the content resolver; returns null when the
     * fragment has no activity or reading throws IOException.
     */
    private Bitmap getPhotoBitmap(Uri photoUri) {
        final Activity activity = getActivity();
        if (activity != null) {
            try {
                return MediaStore.Images.Media.getBitmap(activity.getContentResolver(), photoUri);
            } catch (IOException e) {
                Log.e(TAG, "IOException getting image bitmap", e);
                return null;
            }
        } else {
            Log.w(TAG, "getPhotoBitmap(): Activity is null");
            return null;
        }
    }

    /**
     * Maps a content Uri to the path stored in the MediaStore DATA column of the first row, or
     * null when the activity is missing or the query gives no row.
     */
    private Uri getAbsolutePhotoPath(Uri photoUri) {
        Log.d(TAG, "Resolving " + photoUri);

        final Activity activity = getActivity();
        if (activity != null) {
            try (Cursor cursor = activity.getContentResolver().query(photoUri,
                    new String[]{MediaStore.Images.Media.DATA}, null,
                    null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    // The stored value is a plain path, so the parsed Uri's getPath returns that
                    // path, which the caller wraps in a File.
                    return Uri.parse(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
                }

                return null;
            }
        } else {
            Log.w(TAG, "getAbsolutePhotoPath(): Activity is null");
            return null;
        }
    }

    private void createThumbnailView(Bitmap bitmap, File file) {
        ImageView thumbnail = new ImageView(getContext());

        int maxWidth = 500;
        // The scroll view's width is capped at 500 pixels, so 1080 gives 500 and 300 gives 300;
        // the height follows the image through adjustViewBounds.
        int thumbnailWidth = Math.min(hsv.getWidth(), maxWidth);

        thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        thumbnail.setAdjustViewBounds(true);
        thumbnail.setPadding(12, 12, 12, 12);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(thumbnailWidth, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        thumbnail.setLayoutParams(layoutParams);
        thumbnail.setImageBitmap(bitmap);

        imageContainer.addView(thumbnail);

        // A long press asks before deleting; the captured file ties this view to its entry in
        // photos.
        thumbnail.setOnLongClickListener(v -> {
            if (getContext() == null)
                return false;

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
            builder.setCancelable(true);
            builder.setNegativeButton(getString(R.string.action_cancel), null);
            builder.setPositiveButton(getString(R.string.action_delete), (dialog, which) -> {
                if (getActivity() != null) {
                    // The fade starts on the activity's main layout before the view is removed, so
                    // the removal is animated.
                    TransitionManager.beginDelayedTransition((ViewGroup) getActivity()
                            .findViewById(R.id.main_layout), new Fade());
                }
                imageContainer.removeView(v);
                // File.equals compares paths, so this removes the entry added together with this
                // thumbnail.
                photos.remove(file);
            });
            builder.setTitle(getString(R.string.prompt_delete_photo));
            builder.create().show();
            return true;
        });
    }

    /**
     * POSTs the service request with its description and photos to the server.
     */
    private void sendServiceRequest() {
        showMenuLoader();
        RequiredTextField trfDescription = new RequiredTextField(etDescription,
                R.string.error_description_empty);
        String description;
        try {
            description = trfDescription.getText();
        } catch (NullPointerException ex) {
            // An empty description is marked on the field and nothing is sent.
            hideMenuLoader();
            return;
        }

        // The list is copied into a new array, so later removals from photos do not change what
        // this request sends.
        File[] photoArr = new File[photos.size()];
        photos.toArray(photoArr);

        // The flag counts only while the checkbox is visible, so a checked but hidden box sends
        // false.
        boolean isEmergency = cbBB.getVisibility() == View.VISIBLE && cbBB.isChecked();

        // Stays disabled until the reply; onRequestService re-enables it on failure, while success
        // leaves the screen.
        btnSubmit.setEnabled(false);

        Map<String, String> formData = new HashMap<>(2);
        formData.put("description", description);
        formData.put("emergency", (isEmergency) ? "true" : "false");

        // The route is per account; the multipart body carries description, emergency and every
        // file in photoArr, and the reply returns under TASK_SEND_SERVICE_REQUEST.
        new SubmitFormTask(HttpRequestMethod.POST, getString(R.string.route_request_service,
                User.getInstance().getAccountName()))
                .asType(FormType.MULTI_PART)
                .formData(formData)
                .files(photoArr)
                .listener(TASK_SEND_SERVICE_REQUEST, this)
                .execute();
    }

    /**
     * Determines the HTTP response and handles it appropriately.
     * @param response The {@code HTTPResponse} the server returned
     */
    private void onRequestService(HttpResponse response) {
        hideMenuLoader();

        switch (response.getResponseStatus().getCode()) {
            // 200 and 204 both count as accepted: a toast confirms it and the screen goes back.
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_NO_CONTENT:
                Activity activity = getActivity();

                if (activity != null) {
                    Toast.makeText(activity, getString(R.string.toast_request_submitted),
                            Toast.LENGTH_LONG).show();
                    activity.onBackPressed();
                }
                break;
            // 303 and 401 are both handled by re-enabling the button and opening the login dialog,
            // so the user can resend afterwards.
            case HttpURLConnection.HTTP_SEE_OTHER:
            case HttpURLConnection.HTTP_UNAUTHORIZED: // 401
                btnSubmit.setEnabled(true);
                openLoginDialog();
                break;
            // Other codes show the response's errors in a dialog with error_sending_request,
            // skipped when the fragment has no context.
            default:
                btnSubmit.setEnabled(true);

                if (getContext() != null) {
                    response.displayErrorsAsDialog(getContext(), R.string.error_sending_request);
                }
        }
    }

    /**
     * Reads serviceRequestsEnabled from the state body, using false when it is absent; a non-OK
     * reply changes nothing.
     */
    private void onGetRequestServiceState(HttpResponse response) {
        if (response.getResponseStatus().isOK()) {
            JSONObject body = response.optBodyAsJsonObject();

            boolean serviceRequestsEnabled = body.optBoolean("serviceRequestsEnabled", false);
            // The emergency checkbox is shown only while the state allows service requests.
            cbBB.setVisibility(serviceRequestsEnabled ? View.VISIBLE : View.GONE);

            // A disabled state leaves the screen at once by going back.
            if (!serviceRequestsEnabled) {
                Log.wtf(TAG, "Page should not be enabled!");
                requireActivity().onBackPressed();
            }
        }
    }

    @Override
    public final void onTaskComplete(int taskId, HttpResponse response) {
        // Replies that arrive after the fragment is detached are dropped, since the handlers call
        // getString and requireActivity, which need it attached.
        if(!isAdded())
            return;

        switch (taskId) {
            case TASK_GET_REQUEST_SERVICE_STATE:
                onGetRequestServiceState(response);

                break;
            case TASK_SEND_SERVICE_REQUEST:
                onRequestService(response);

                break;
        }
    }
}
