/*
 * Loads the signed-in user's saved payment methods, shows them in a credit card section and a bank
 * account section, and lets the user add or delete them. onCreateView binds the views and the two
 * child container fragments, then getData sends a GET whose response reaches onTaskComplete and
 * then onGetPaymentState. That step wires the add button and inserts each returned method with a
 * slide-down animation. A method added in NewPaymentMethodActivity comes back through the launcher
 * registered in onCreate and goes through the same insertPaymentMethod path. Deletion runs through
 * a confirmation dialog, a DELETE request, a shrink animation and an update of the section headers
 * and the empty-state text.
 */
package com.dalviro.customerportalapp.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.dalviro.customerportalapp.Log;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.NewPaymentMethodActivity;
import com.dalviro.customerportalapp.anim.HideAnimator;
import com.dalviro.customerportalapp.anim.ShowAnimator;
import com.dalviro.customerportalapp.anim.ViewAnimator;
import com.dalviro.customerportalapp.model.JSONUtil;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.model.customerportal.PaymentMethod;
import com.dalviro.customerportalapp.model.customerportal.PaymentMethodState;
import com.dalviro.customerportalapp.model.type.PaymentRestriction;
import com.dalviro.customerportalapp.model.type.PaymentType;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.HttpTask;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class PaymentMethodsFragment extends DefaultFragment {

    private static final String TAG = "PaymentMethodsFragment";

    /**
     * Request code that getData passes to HttpTask and that onTaskComplete matches to route the
     * response to onGetPaymentState.
     */
    private static final int TASK_GET_PAYMENT_METHODS = 3;

    private TextView tvNoPaymentInfo;
    private ExtendedFloatingActionButton fabNewPaymentMethod;
    /**
     * Child fragments found by id in the inflated layout; either may be null, which
     * insertPaymentMethod checks before use.
     */
    private PaymentMethodContainer paymentMethodContainerCC;
    private PaymentMethodContainer paymentMethodContainerACH;
    private View savedCreditCards;
    private View savedBankAccounts;

    private ActivityResultLauncher<Intent> newPaymentMethodLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here rather than on click because activity result launchers must be
        // registered before the fragment is started.
        newPaymentMethodLauncher = registerNewPaymentMethodLauncher();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_methods, container, false);
        setTitle(R.string.title_payment_methods);

        this.tvNoPaymentInfo = view.findViewById(R.id.tv_no_payment_info);
        // The cast assumes these layout ids hold PaymentMethodContainer fragments; they are looked
        // up in the child fragment manager because they are nested in this fragment's layout.
        this.paymentMethodContainerCC = (PaymentMethodContainer) (getChildFragmentManager().findFragmentById(R.id.frag_payment_methods_cc));
        this.paymentMethodContainerACH = (PaymentMethodContainer) (getChildFragmentManager().findFragmentById(R.id.frag_payment_methods_ach));
        this.savedCreditCards = view.findViewById(R.id.saved_credit_cards);
        this.savedBankAccounts = view.findViewById(R.id.saved_bank_accounts);
        this.fabNewPaymentMethod = view.findViewById(R.id.fab_new_payment_method);

        // The loader is hidden again in onTaskComplete whatever the response code is.
        showMenuLoader();
        getData();

        return view;
    }

    @Override
    public final void onTaskComplete(int taskId, HttpResponse response) {
        // The response can arrive after the fragment is detached; returning early keeps views and
        // getString from being used without a host.
        if (!isAdded()) return;
        hideMenuLoader();

        switch (taskId) {
            case TASK_GET_PAYMENT_METHODS:
                onGetPaymentState(response);
                break;
        }
    }

    @Override
    protected final void getData() {
        // The route is formatted with the current user's id, and the result comes back to
        // onTaskComplete under TASK_GET_PAYMENT_METHODS.
        new HttpTask(HttpRequestMethod.GET, getString(R.string.route_payment_methods, User.getInstance().getId()))
                .listener(TASK_GET_PAYMENT_METHODS, this)
                .execute();
    }

    private void onGetPaymentState(HttpResponse response) {
        // The button is shown for every response, but only an OK response sets its click listener.
        fabNewPaymentMethod.show();

        switch (response.getResponseStatus().getCode()) {
            case HttpURLConnection.HTTP_OK:
                PaymentMethodState paymentMethodState = JSONUtil.toModel(PaymentMethodState.class, response.optBodyAsJsonObject());
                final String paymentProviderHost = paymentMethodState.getPaymentProviderHost();

                // The provider host is captured here so every later launch passes the value from
                // this response, with no payment restriction.
                fabNewPaymentMethod.setOnClickListener(v -> {
                    Intent newPaymentMethodIntent = new Intent(getContext(), NewPaymentMethodActivity.class);
                    newPaymentMethodIntent.putExtra("paymentRestriction", PaymentRestriction.NONE.name());
                    newPaymentMethodIntent.putExtra("paymentProviderHost", paymentProviderHost);
                    newPaymentMethodLauncher.launch(newPaymentMethodIntent);
                });

                List<PaymentMethod> paymentMethods = paymentMethodState.getPaymentMethods();
                // With an empty list, only the empty-state text is shown and the method returns
                // before any animation; the section headers keep their layout visibility.
                if (paymentMethods.size() == 0) {
                    tvNoPaymentInfo.setVisibility(View.VISIBLE);
                    return;
                }

                // insertPaymentMethod returns null when a container is missing, so this list may
                // hold null entries that are passed to the animator.
                List<View> paymentMethodViewList = new ArrayList<>(paymentMethods.size());
                for (PaymentMethod paymentMethod : paymentMethods) {
                    paymentMethodViewList.add(insertPaymentMethod(paymentMethod));
                }
                new ShowAnimator(getContext(), R.anim.item_animation_slide_down)
                        .animateMany(100, paymentMethodViewList.toArray(new View[0]));
                break;
            case HttpURLConnection.HTTP_SEE_OTHER:
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                openLoginDialog();
                break;
            default:
                response.displayErrorAsToast(getContext());
                showRetry();
                return;
        }
    }

    private ActivityResultLauncher<Intent> registerNewPaymentMethodLauncher() {
        return registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            Intent data = result.getData();

            // A cancelled result or a missing intent is ignored; the "createdToken" extra carries
            // JSON text that is parsed into a PaymentMethod.
            if (result.getResultCode() != Activity.RESULT_OK || data == null) return;
            String createdToken = data.getStringExtra("createdToken");
            if (createdToken == null) return;

            try {
                // Shares the insertion path used on load, so it also hides the empty-state text
                // and reveals the section header, but no slide-down animation runs here.
                insertPaymentMethod(JSONUtil.toModel(PaymentMethod.class, createdToken));
            } catch (JSONException e) {
                Log.e(TAG, "JSONException inserting newly created payment method", e);
            }
        });
    }

    private View insertPaymentMethod(PaymentMethod paymentMethod) {
        tvNoPaymentInfo.setVisibility(View.GONE); // Hide no payment info tv if it's visible
        // The type parsed from the method's source picks the section below and supplies the
        // display name used in the delete prompt.
        PaymentType paymentType = PaymentType.fromName(paymentMethod.getSource());

        final int id = paymentMethod.getId();
        final String type = getString(paymentType.getNameResourceId());
        final String token = paymentMethod.getToken();
        // The last four characters of the token label the method in the delete prompt, so a token
        // "tok_9f3a7c21" gives "7c21". A token shorter than four characters makes substring throw.
        final String identifier = token.substring(token.length() - 4);

        // One listener is built per method so that it captures that method's id, type and
        // identifier. The clicked view's parent is treated as the method's row and is what gets
        // removed after deletion.
        View.OnClickListener onMoreClickListener = v -> {
            PopupMenu moreOptionsMenu = new PopupMenu(getContext(), v);
            moreOptionsMenu.setOnMenuItemClickListener(menuItem -> {
                if (menuItem.getItemId() == R.id.delete_payment_method) {
                    confirmDeletePaymentMethod(id, (View) v.getParent(), type, identifier);
                    return true;
                } else {
                    return false;
                }
            });
            moreOptionsMenu.inflate(R.menu.payment_method_more_popup);
            moreOptionsMenu.show();
        };

        // ACH types go to the bank account section and every other type goes to the credit card
        // section; the section header is made visible on the first insert into it.
        if (paymentType.isAch()) {
            if (paymentMethodContainerACH != null) {
                if (savedBankAccounts.getVisibility() == View.GONE)
                    savedBankAccounts.setVisibility(View.VISIBLE);

                return paymentMethodContainerACH.insertPaymentMethod(paymentMethod, null, onMoreClickListener);
            } else {
                Log.wtf(TAG, "paymentMethodContainerACH was null");
            }
        }  else {
            if (paymentMethodContainerCC != null) {
                if (savedCreditCards.getVisibility() == View.GONE)
                    savedCreditCards.setVisibility(View.VISIBLE);

                return paymentMethodContainerCC.insertPaymentMethod(paymentMethod, null, onMoreClickListener);
            } else {
                Log.wtf(TAG, "paymentMethodContainerCC was null");
            }
        }

        // Reached only when the matching container fragment was not found.
        return null;
    }

    /**
     * Receives the int id from insertPaymentMethod, widened to long, for building the DELETE
     * route.
     */
    private void confirmDeletePaymentMethod(long paymentMethodId, View paymentMethodView, String type, String identifier) {
        if (getContext() == null) return;

        MaterialAlertDialogBuilder confirmDeleteDialog = new MaterialAlertDialogBuilder(getContext());
        confirmDeleteDialog.setCancelable(true);
        confirmDeleteDialog.setNegativeButton(getString(R.string.action_cancel), (dialog, which) -> dialog.cancel());
        confirmDeleteDialog.setPositiveButton(getString(R.string.action_delete), (dialog, which) -> {
            // Uses request code -1 with its own listener, so this response bypasses onTaskComplete
            // and never touches the menu loader.
            new HttpTask(HttpRequestMethod.DELETE, getString(R.string.route_payment_method, User.getInstance().getId(), paymentMethodId))
                .listener(-1, (requestCode, response) -> {
                    if (!isAdded()) return;

                    switch (response.getResponseStatus().getCode()) {
                        case HttpURLConnection.HTTP_OK:
                        case HttpURLConnection.HTTP_NO_CONTENT:
                            Toast.makeText(getContext(), R.string.toast_payment_method_deleted, Toast.LENGTH_SHORT).show();

                            // The parent is read before the animation starts because the row is
                            // removed from it only in onAnimationEnd.
                            final ViewGroup paymentMethodContainer = (ViewGroup) paymentMethodView.getParent();

                            // The row shrinks to zero over 500 ms, and removal waits for the
                            // animation to end so the row does not vanish abruptly.
                            paymentMethodView.animate().scaleY(0).scaleX(0).setDuration(500).setInterpolator(new AccelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    if (paymentMethodContainer != null) {
                                        paymentMethodContainer.removeView(paymentMethodView);

                                        // Counts are taken after removal. Example: with one card
                                        // and no bank accounts, deleting the card gives 0 and 0,
                                        // so both headers run the shrink animation and the
                                        // empty-state text fades in.
                                        int paymentMethodsACHCount = paymentMethodContainerACH.getPaymentMethodContainer().getChildCount();
                                        int paymentMethodsCCCount = paymentMethodContainerCC.getPaymentMethodContainer().getChildCount();

                                        ViewAnimator animator = new HideAnimator(getContext(), R.anim.view_shrink);
                                        if (paymentMethodsACHCount == 0) {
                                            animator.animateView(savedBankAccounts);
                                        }

                                        if (paymentMethodsCCCount == 0) {
                                            animator.animateView(savedCreditCards);
                                        }

                                        if (paymentMethodsCCCount == 0 && paymentMethodsACHCount == 0) {
                                            new ShowAnimator(getContext(), R.anim.view_fade_in).animateView(tvNoPaymentInfo);
                                        }
                                    }
                                }
                            }).start();
                            break;
                        case HttpURLConnection.HTTP_SEE_OTHER:
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                            openLoginDialog();
                            break;
                        // A bad request shows the server's errors in a dialog titled with the
                        // deletion error string, but only while a context exists.
                        case HttpURLConnection.HTTP_BAD_REQUEST:
                            if (getContext() != null)
                                response.displayErrorsAsDialog(getContext(), R.string.error_deleting_payment_method);
                            break;
                        default:
                            // Any other code shows the response status text as a short toast.
                            Toast.makeText(getContext(), response.getResponseStatus().toString(), Toast.LENGTH_SHORT).show();
                    }
                })
                .execute();
        });
        // The title names the payment type and the last four token characters, so the user can see
        // which method will be deleted.
        confirmDeleteDialog.setTitle(getString(R.string.prompt_delete_payment_method, type, identifier));
        confirmDeleteDialog.create().show();
    }
}
