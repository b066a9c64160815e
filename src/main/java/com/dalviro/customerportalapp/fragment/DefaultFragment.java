/*
 * Base for portal screens that supplies shared UI helpers and a reload hook. onCreate builds a
 * non-cancelable progress dialog and registers a login launcher. Whatever result that launcher
 * returns, it shows the toolbar loader and calls getData again, so a subclass that sends the user
 * to log in gets its data reloaded on return. Subclasses start requests in getData and receive
 * results through onTaskComplete, and the retry snackbar also routes back into getData. The loader
 * dialog is created in onCreate and dismissed in onDestroy, so the show and hide helpers work
 * between those two calls.
 */
package com.dalviro.customerportalapp.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.LoginActivity;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.AsyncTaskListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

public abstract class DefaultFragment
    extends Fragment implements AsyncTaskListener<HttpResponse>
{

    /**
     * Blocking progress dialog shared by the three showLoaderDialog variants; it is only created
     * when a context is available in onCreate.
     */
    private AlertDialog loaderDialog;

    /**
     * Registered in onCreate because the Activity Result API requires registration before the
     * fragment is started.
     */
    private ActivityResultLauncher<Intent> loginLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getContext() != null)
        {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
            builder.setView(R.layout.dialog_progressbar_text);
            builder.setCancelable(false);
            this.loaderDialog = builder.create();
        }

        // The result code and data are ignored: any return from LoginActivity, including a cancel,
        // triggers a reload.
        this.loginLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                                      result -> {
                                          showMenuLoader();
                                          getData();
                                      });
    }

    /**
     * Casts the host to AppCompatActivity, so the host must be one; does nothing when detached or
     * when the activity has no action bar.
     */
    protected final void setTitle(int titleResId)
    {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null)
        {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null)
            {
                actionBar.setTitle(titleResId);
            }
        }
    }

    /**
     * The nav_loading bar is looked up on the host activity, not in this fragment's view; a
     * missing host or view is ignored.
     */
    protected final void showMenuLoader()
    {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null)
        {
            ProgressBar progressBar = activity.findViewById(R.id.nav_loading);
            if (progressBar != null)
            {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Uses INVISIBLE rather than GONE so the bar keeps its layout space.
     */
    protected final void hideMenuLoader()
    {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null)
        {
            ProgressBar progressBar = activity.findViewById(R.id.nav_loading);
            if (progressBar != null)
            {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    protected final void showRetry()
    {
        showRetry(R.string.snackbar_error_getting_data);
    }

    /**
     * Indefinite snackbar on the activity's main_layout whose Retry action calls getData; it stays
     * until dismissed or replaced.
     */
    protected final void showRetry(int messageResId)
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            View content = activity.findViewById(R.id.main_layout);
            if (content != null)
            {
                Snackbar.make(content, messageResId, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.action_retry, view -> getData())
                        .show();
            }
        }
    }

    /**
     * The message view is looked up only after show; if it is absent the method returns, otherwise
     * the text view is hidden because this overload has no message.
     */
    protected final void showLoaderDialog()
    {
        loaderDialog.show();
        TextView message = loaderDialog.findViewById(R.id.tv_dialog_message);

        if (message == null)
        {
            return;
        }

        message.setVisibility(View.GONE);
    }

    protected final void showLoaderDialog(int messageResId)
    {
        loaderDialog.show();
        TextView message = loaderDialog.findViewById(R.id.tv_dialog_message);

        if (message == null)
        {
            return;
        }

        message.setText(messageResId);
        message.setVisibility(View.VISIBLE);
    }

    /**
     * Same as the resource overload but takes text directly, for example an already formatted
     * string.
     */
    protected final void showLoaderDialog(CharSequence messageText)
    {
        loaderDialog.show();
        TextView message = loaderDialog.findViewById(R.id.tv_dialog_message);

        if (message == null)
        {
            return;
        }

        message.setText(messageText);
        message.setVisibility(View.VISIBLE);
    }

    /**
     * hide keeps the dialog instance for reuse; it is only dismissed in onDestroy.
     */
    protected final void hideLoaderDialog()
    {
        loaderDialog.hide();
    }

    /**
     * The showAsDialog extra is read by LoginActivity; the result is handled by the callback
     * registered in onCreate.
     */
    protected final void openLoginDialog()
    {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.putExtra("showAsDialog", true);
        loginLauncher.launch(intent);
    }

    /**
     * Hides the soft keyboard for whichever view currently has focus in the host; when nothing is
     * focused it does nothing.
     */
    protected final void hideKeyboard()
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            View focusedView = activity.getCurrentFocus();

            if (imm != null && focusedView != null)
            {
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }
        }
    }

    /**
     * The default does nothing; it is called when login returns and when the snackbar Retry is
     * pressed.
     */
    protected void getData()
    {

        //Subclasses override this to load their data.
    }

    @Override
    public void onTaskComplete(int taskId, HttpResponse response)
    {

        //Subclasses override this to handle task results.
    }

    /**
     * Final so subclasses cannot skip dismissing the dialog, which keeps it from outliving the
     * fragment.
     */
    @Override
    public final void onDestroy()
    {
        this.loaderDialog.dismiss();
        super.onDestroy();
    }
}
