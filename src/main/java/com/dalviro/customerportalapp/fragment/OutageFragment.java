/*
 * Shows the account's power outage status and lets the user report an outage. onCreateView starts
 * the status request through getData, reads config flags and binds views. Results arrive through
 * onTaskComplete, which routes by task id to onGetOutageStatus or onReportOutage. A 200 status
 * response is mapped to an OutageStatus that picks the texts and a background color animation,
 * while 303 and 401 open the login dialog, whose return reloads the status through
 * DefaultFragment. With no outage and reporting enabled, a report button appears; its confirm
 * dialog posts the report, and a successful report animates the screen from the no-outage look to
 * the outage look.
 */
package com.dalviro.customerportalapp.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.transition.Slide;
import androidx.transition.TransitionManager;

import com.dalviro.customerportalapp.Log;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.anim.HideAnimator;
import com.dalviro.customerportalapp.anim.ShowAnimator;
import com.dalviro.customerportalapp.model.JSONUtil;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.model.customerportal.OutageStatusResponse;
import com.dalviro.customerportalapp.model.customerportal.ReportOutage;
import com.dalviro.customerportalapp.model.customerportal.SubmitOutageResponse;
import com.dalviro.customerportalapp.model.type.OutageStatus;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.HttpTask;

import org.json.JSONObject;

public class OutageFragment extends DefaultFragment
{

    private static final String TAG = "OutageFragment";
    /**
     * Task ids passed to HttpTask.listener and handed back to onTaskComplete to tell the two
     * requests apart.
     */
    private static final int TASK_GET_OUTAGE_STATUS = 1;
    private static final int TASK_REPORT_OUTAGE = 2;

    /**
     * Copied from the outageReportingEnabled config flag, which defaults to false, so the report
     * button is only wired when the flag is set.
     */
    private boolean outageReportingEnabled;

    private View background;
    private Button btnReportOutage;
    private ImageView lightbulb;
    private ImageView lightbulbDim;
    private TextView subtitle;
    private TextView title;

    /**
     * The status request starts before the view fields are assigned below, and both result
     * handlers read those fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_outage, container, false);
        setTitle(R.string.title_outage);

        getData();

        // Both flags come from the private config preferences and default to false when absent;
        // when outageApiEnabled is missing or false the host is sent back, and the rest of this
        // method still runs.
        SharedPreferences prefs = requireContext().getSharedPreferences("config", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("outageApiEnabled", false))
        {
            Log.wtf(TAG, "Outage Api Is Not Enabled");
            FragmentActivity activity = getActivity();
            if (activity != null)
            {
                activity.onBackPressed();
            }
        }
        this.outageReportingEnabled = prefs.getBoolean("outageReportingEnabled", false);

        this.background = root.findViewById(R.id.layout_outage_status);
        this.title = root.findViewById(R.id.tv_outage_status);
        this.subtitle = root.findViewById(R.id.tv_outage_status_2);
        this.lightbulb = root.findViewById(R.id.img_lightbulb);
        this.lightbulbDim = root.findViewById(R.id.img_lightbulb_dim);
        this.btnReportOutage = root.findViewById(R.id.btn_report_outage);


        return root;
    }

    /**
     * Hides the toolbar loader again after onTaskComplete did; status codes other than 200, 303
     * and 401 leave the screen unchanged.
     */
    public void onGetOutageStatus(HttpResponse response)
    {
        hideMenuLoader();
        int statusCode = response.getResponseStatus().getCode();
        switch (statusCode)
        {
            case 200:
                Context ctx = getContext();
                // Returns early if the fragment is detached, since the string and resource lookups
                // below need a context.
                if (ctx == null || !isAdded())
                {
                    return;
                }

                JSONObject jsonResponse = response.optBodyAsJsonObject();

                OutageStatus status;

                // A body without a status key, for example an empty object, falls back to
                // GENERAL_ERROR instead of being parsed.
                if (jsonResponse.has("status"))
                {
                    OutageStatusResponse outageResponse =
                        JSONUtil.toModel(OutageStatusResponse.class, jsonResponse);

                    status = outageResponse.getStatus();
                }
                else
                {
                    status = OutageStatus.GENERAL_ERROR;
                }

                switch (status)
                {
                    case NOT_IN_SYSTEM:
                        title.setText(ctx.getString(R.string.title_not_in_system));
                        subtitle.setText(ctx.getString(R.string.subtitle_not_in_system));
                        break;
                    case NO_OUTAGE:
                        // background is cast to ViewGroup, so layout_outage_status must be a
                        // layout; the Slide transition animates the bulb swap from the top.
                        ViewGroup parent = (ViewGroup) background;

                        TransitionManager.beginDelayedTransition(parent, new Slide(Gravity.TOP));

                        this.lightbulbDim.setVisibility(View.GONE);
                        this.lightbulb.setVisibility(View.VISIBLE);

                        // Fades the background from the primary-light color to the no-outage color
                        // over 250 ms, applying each interpolated ARGB value as the animation
                        // updates.
                        ValueAnimator newGreen = ValueAnimator
                            .ofObject(new ArgbEvaluator(),
                                      getResources().getColor(R.color.colorPrimaryLight),
                                      getResources().getColor(R.color.colorNoOutage));

                        newGreen.setInterpolator(new AccelerateInterpolator());
                        newGreen.setDuration(250);
                        newGreen.addUpdateListener(animation ->
                                                       background.setBackgroundColor((Integer) animation
                                                           .getAnimatedValue()));

                        newGreen.start();

                        title.setText(ctx.getString(R.string.title_no_outage));
                        subtitle.setText(ctx.getString(R.string.subtitle_no_outage));

                        // The click listener is set each time a NO_OUTAGE result is shown,
                        // replacing any earlier one.
                        if (this.outageReportingEnabled)
                        {
                            new ShowAnimator(getContext(), R.anim.view_fade_in)
                                .animateView(this.btnReportOutage);

                            this.btnReportOutage.setOnClickListener(
                                view -> {
                                    // Disabling the button stops a second confirm dialog from
                                    // stacking; Cancel and dismissal re-enable it, and only Report
                                    // starts the request.
                                    this.btnReportOutage.setEnabled(false);
                                    new AlertDialog.Builder(getContext())
                                        .setTitle(R.string.prompt_report_outage)
                                        .setPositiveButton(R.string.action_report,
                                                           (dialog, which) -> reportOutage())
                                        .setNegativeButton(R.string.action_cancel, (dialog, which) ->
                                            this.btnReportOutage.setEnabled(true))
                                        .setOnDismissListener(dialog ->
                                            this.btnReportOutage.setEnabled(true))
                                        .show();
                                }
                            );
                        }

                        break;
                    // The same 250 ms color fade as above but ending on the outage color; the bulb
                    // images and report button are left as they are.
                    case HAS_OUTAGE:
                        ValueAnimator newRed = ValueAnimator
                            .ofObject(new ArgbEvaluator(),
                                      getResources().getColor(R.color.colorPrimaryLight),
                                      getResources().getColor(R.color.colorOutage));

                        newRed.setInterpolator(new AccelerateInterpolator());
                        newRed.setDuration(250);
                        newRed.addUpdateListener(animation ->
                                                     background.setBackgroundColor((Integer) animation
                                                         .getAnimatedValue()));

                        newRed.start();

                        title.setText(ctx.getString(R.string.title_outage_detected));
                        subtitle.setText(ctx.getString(R.string.subtitle_outage_detected));
                        break;
                    case GENERAL_ERROR:
                        title.setText(ctx.getString(R.string.title_outage_error));
                        subtitle.setText(ctx.getString(R.string.subtitle_outage_error));
                        break;
                    // Unlike the other cases this passes resource ids to setText directly, which
                    // needs no context.
                    case NO_ELECTRIC_SERVICE:
                        title.setText(R.string.title_no_electric_service);
                        subtitle.setText(R.string.subtitle_no_electric_service);
                        break;
                    default:
                        break;
                }
                break;
            // Both codes are treated as a lost session: the login dialog opens and its return
            // calls getData again.
            case 303:
            case 401:
                openLoginDialog();
                break;
        }
    }

    /**
     * When the response status reports OK, the body is parsed into a SubmitOutageResponse;
     * otherwise the button is re-enabled, the error is toasted and a retry snackbar is offered.
     */
    private void onReportOutage(HttpResponse response)
    {
        hideLoaderDialog();
        if (response.getResponseStatus().isOK())
        {
            SubmitOutageResponse rsp;

            JSONObject json = response.optBodyAsJsonObject();
            // A missing response key falls back to GENERAL_ERROR, the same way the status handler
            // treats a missing status key.
            if (json.has("response"))
            {
                ReportOutage outageResponse = JSONUtil.toModel(ReportOutage.class, json);
                rsp = outageResponse.getResponse();
            }
            else
            {
                rsp = SubmitOutageResponse.GENERAL_ERROR;
            }

            Context ctx = requireContext();
            switch (rsp)
            {
                // An outage already on record takes the same path as a new report, so both end
                // with the screen in the outage look.
                case ALREADY_HAS_OUTAGE:
                case SUCCESS:
                    // The toolbar loader stays visible until the end listener below hides it,
                    // covering the 500 ms start delay plus the 250 ms fade, about 750 ms in all.
                    showMenuLoader();
                    Toast.makeText(ctx,
                                   R.string.toast_outage_reported,
                                   Toast.LENGTH_SHORT)
                            .show();

                    ValueAnimator newRed = ValueAnimator
                        .ofObject(new ArgbEvaluator(),
                                  getResources().getColor(R.color.colorNoOutage),
                                  getResources().getColor(R.color.colorOutage));

                    newRed.setInterpolator(new AccelerateInterpolator());
                    newRed.setDuration(250);
                    newRed.setStartDelay(500);
                    newRed.addUpdateListener(animation ->
                                                 background.setBackgroundColor((Integer) animation
                                                     .getAnimatedValue()));
                    // On completion the bulb is dimmed, the report button fades out and the outage
                    // texts replace the no-outage ones, matching what a HAS_OUTAGE status shows.
                    newRed.addListener(new AnimatorListenerAdapter()
                    {

                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            lightbulb.setVisibility(View.GONE);
                            lightbulbDim.setVisibility(View.VISIBLE);
                            new HideAnimator(ctx, R.anim.view_fade_out)
                                .animateView(btnReportOutage);
                            title.setText(ctx.getString(R.string.title_outage_detected));
                            subtitle.setText(ctx.getString(R.string.subtitle_outage_detected));
                            hideMenuLoader();
                        }
                    });

                    newRed.start();

                    break;
                // The button is re-enabled so the user can try again from the same screen.
                case INVALID_ACCOUNT:
                case GENERAL_ERROR:
                    Toast.makeText(ctx, R.string.error_generic, Toast.LENGTH_LONG).show();
                    this.btnReportOutage.setEnabled(true);
                    break;
                default:
                    break;
            }
        }
        else
        {
            this.btnReportOutage.setEnabled(true);
            response.displayErrorAsToast(getContext());
            // Retry calls getData, so it reloads the status rather than resending the report.
            showRetry();
        }
    }

    /**
     * Shows the blocking dialog, then POSTs to the report route formatted with the user's current
     * location; onReportOutage hides the dialog again.
     */
    private void reportOutage()
    {
        showLoaderDialog();

        new HttpTask(HttpRequestMethod.POST,
                     getString(R.string.route_report_outage,
                               User.getInstance().getCurrentLocation()))
            .listener(TASK_REPORT_OUTAGE, this)
            .execute();
    }

    /**
     * Formats the status route with the account name; the toolbar loader is not shown here, though
     * the login callback shows it before calling this.
     */
    @Override
    protected void getData()
    {
        new HttpTask(HttpRequestMethod.GET,
                     getString(R.string.route_outage_status,
                               User.getInstance().getAccountName()))
            .listener(TASK_GET_OUTAGE_STATUS, this)
            .execute();
    }

    /**
     * Final so the task routing cannot be changed; results that arrive after the fragment is
     * detached are dropped before any view is touched.
     */
    @Override
    public final void onTaskComplete(int taskId, HttpResponse response)
    {
        if (!isAdded())
        {
            return;
        }

        hideMenuLoader();
        switch (taskId)
        {
            case TASK_GET_OUTAGE_STATUS:
                onGetOutageStatus(response);
                break;
            case TASK_REPORT_OUTAGE:
                onReportOutage(response);
                break;
        }
    }
}
