/*
 * Shows the signed-in account's payment history in a list and lets a pending payment be cancelled
 * from its row. onCreateView builds the list and FAB and calls getData, which posts a request for
 * every payment; onTaskComplete then routes each HTTP result by task id, either to
 * onGetUnifiedPayments, which fills the adapter, or to onGetPaymentState, which opens
 * PaymentActivity. The inner adapter keeps the list and its cached size, and each ViewHolder keeps
 * the payment it was last bound to, so a cancel request that finishes after the row was recycled
 * changes only the model.
 */
package com.dalviro.customerportalapp.fragment;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalviro.customerportalapp.Log;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.PaymentActivity;
import com.dalviro.customerportalapp.model.JSONUtil;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.model.customerportal.UnifiedPayment;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.HttpTask;
import com.dalviro.customerportalapp.text.TextUtil;
import com.dalviro.customerportalapp.text.format.CurrencyFormatter;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentHistoryFragment extends DefaultFragment {
    private static final String TAG = "PaymentHistoryFragment";

    /**
     * Task ids passed to HttpTask.listener and read back in onTaskComplete; the two values only
     * need to differ from each other.
     */
    private static final int TASK_GET_PAYMENT_STATE = 9;
    private static final int TASK_GET_UNIFIED_PAYMENTS = 3;

    private RecyclerView rvUnifiedPayments;
    private TextView tvNoUnifiedPayments;
    /**
     * Created once per view in onCreateView and filled later by onGetUnifiedPayments; it stays
     * empty, with a count of 0, until the first successful response.
     */
    private UnifiedPaymentAdapter stagedPaymentAdapter;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_payment_activity, container, false);
        setTitle(R.string.title_payment_history);

        ExtendedFloatingActionButton fabNew = view.findViewById(R.id.fab_new_payment);

        // The loader dialog opened here is not closed when the response arrives; onResume closes
        // it, which happens once the user comes back from PaymentActivity.
        fabNew.setOnClickListener(clicked -> {
            showLoaderDialog(R.string.info_getting_payment_info);

            new HttpTask(
                    HttpRequestMethod.GET,
                    getString(R.string.route_payment_state, User.getInstance().getAccountName()))
                    .listener(TASK_GET_PAYMENT_STATE, this)
                    .execute();
        });

        tvNoUnifiedPayments = view.findViewById(R.id.tv_no_staged_payments);
        rvUnifiedPayments = view.findViewById(R.id.rv_staged_payments);
        // The adapter is replaced with new rows only through setPaymentList and
        // notifyDataSetChanged, so content changes never alter the RecyclerView's own size.
        rvUnifiedPayments.setHasFixedSize(true);

        rvUnifiedPayments.setLayoutManager(new LinearLayoutManager(getContext()));
        stagedPaymentAdapter = new UnifiedPaymentAdapter();
        rvUnifiedPayments.setAdapter(stagedPaymentAdapter);

        rvUnifiedPayments.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A positive dy means the list content moved up as the user scrolled toward later
                // rows, so the FAB hides; a zero or negative dy shows it again.
                if (dy > 0)
                    fabNew.hide();
                else
                    fabNew.show();

            }
        });

        // The menu loader shown here is hidden in onTaskComplete once any task answers, whether it
        // succeeded or failed.
        showMenuLoader();
        getData();

        return view;
    }

    private void onGetPaymentState(HttpResponse response) {
        // The raw response bytes are decoded with the platform default charset and passed on
        // unparsed; PaymentActivity reads them from the "paymentState" extra.
        String state = new String(response.getResponseBody());

        Intent paymentIntent = new Intent(getActivity(), PaymentActivity.class);
        paymentIntent.putExtra("paymentState", state);
        startActivity(paymentIntent);
    }

    @Override
    public final void onResume() {
        super.onResume();
        hideLoaderDialog();
    }

    @Override
    public final void onTaskComplete(int taskId, HttpResponse response) {
        // A response can arrive after the fragment was detached, when getString and the views
        // would no longer be usable, so it is dropped.
        if (!isAdded())
            return;

        hideMenuLoader();

        if(taskId == TASK_GET_UNIFIED_PAYMENTS) {
            onGetUnifiedPayments(response);
        } else if(taskId == TASK_GET_PAYMENT_STATE) {
            onGetPaymentState(response);
        }
    }

    private void onGetUnifiedPayments(HttpResponse response) {

        // HTTP 200 fills the list, 303 and 401 both mean the session is no longer valid and open
        // the login dialog, and every other code shows the server error and offers a retry.
        switch (response.getResponseStatus().getCode()) {
            case HttpURLConnection.HTTP_OK:
                try {
                    JSONObject body = response.getBodyAsJsonObject();
                    JSONArray rows = body.getJSONArray("rows");
                    List<UnifiedPayment> payments = JSONUtil.toList(UnifiedPayment.class, rows);
                    // An empty "rows" array leaves the adapter untouched and only reveals the "no
                    // payments" text.
                    if(payments.size() > 0) {
                        stagedPaymentAdapter.setPaymentList(payments);
                        rvUnifiedPayments.scheduleLayoutAnimation();
                        stagedPaymentAdapter.notifyDataSetChanged();
                    } else {
                        tvNoUnifiedPayments.setVisibility(View.VISIBLE);
                    }
                } catch(Exception e) {
                  Log.e(TAG, "GetPaymentTask", e);
                  showRetry();
                }
                break;
            case HttpURLConnection.HTTP_SEE_OTHER:
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                openLoginDialog();
                break;
            default:
                response.displayErrorAsToast(getContext());
                showRetry();
                break;
        }
    }

    @Override
    protected final void getData() {
        // The request asks for every payment in one page: a limit of Integer.MAX_VALUE sent as the
        // string "2147483647", offset "0", and ordering by payment_date with the flag "false".
        JSONObject data = new JSONObject();
        try {
            data.put("dataLimit", String.valueOf(Integer.MAX_VALUE));
            data.put("dataOffset", "0");
            data.put("dataOrder", "payment_date,false");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpTask httpTask = new HttpTask(
                HttpRequestMethod.POST,
                getString(R.string.route_unified_payments, User.getInstance().getAccountName())).jsonData(data);

        httpTask.listener(TASK_GET_UNIFIED_PAYMENTS, this).execute();
    }

    /**
     * Inner (non-static) class, so its holders can call the fragment's getString and reach the
     * fragment's context for dialogs.
     */
    public class UnifiedPaymentAdapter extends RecyclerView.Adapter<UnifiedPaymentAdapter.ViewHolder> {

        private List<UnifiedPayment> paymentList;
        /**
         * Cached size of paymentList, set together with the list; getItemCount returns this value,
         * so a list changed in place without calling setPaymentList would not change the count.
         */
        private int itemCount;

        UnifiedPaymentAdapter() {
            this(new ArrayList<>());
        }

        UnifiedPaymentAdapter(List<UnifiedPayment> paymentList) {
            this.paymentList = paymentList;
            this.itemCount = this.paymentList.size();
        }

        /**
         * Replaces the list reference without notifying; the caller must call notifyDataSetChanged
         * afterwards, as onGetUnifiedPayments does.
         */
        final void setPaymentList(List<UnifiedPayment> paymentList) {
            this.paymentList = paymentList;
            this.itemCount = this.paymentList.size();
        }

        @NonNull
        @Override
        public final ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.payment, parent, false));
        }

        @Override
        public final void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            holder.bind(paymentList.get(position));
        }

        @Override
        public final int getItemCount() {
            return itemCount;
        }

        /**
         * 2 means pending, 1 means canceled or failed, and 0 means anything else.
         * onCreateViewHolder inflates the same layout for every type, so this value only keeps
         * recycled holders grouped by status. A null status makes the switch throw, and that falls
         * through to 0; bind shows such a row as neither pending nor struck through.
         */
        @Override
        public final int getItemViewType(int position) {
            try {
                UnifiedPayment item = paymentList.get(position);
                switch (item.getStatus()) {
                    case "Pending":
                        return 2;
                    case "Canceled":
                    case "Failure":
                        return 1;
                    default:
                        break;
                }
            } catch (Exception e) {
                Log.e("UnifiedPaymentAdapter", "getItemViewType", e);
            }

            return 0;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvPaymentDate;
            private final TextView tvPaymentAmount;
            private final TextView tvPaymentSource;
            private final TextView tvPaymentStatus;
            private final TextView tvAutopay;
            private final Button btnCancel;
            private final TextView tvConfirmationNumber;
            private final TextView tvConfirmationNumberTitle;
            private final View view;
            /**
             * paymentId and payment are overwritten on every bind, so cancelPayment and its
             * response always act on the payment this holder shows at that moment.
             */
            private long paymentId;
            private UnifiedPayment payment;

            ViewHolder(View itemView) {
                super(itemView);

                tvPaymentDate = itemView.findViewById(R.id.tv_payment_date);
                tvPaymentAmount = itemView.findViewById(R.id.tv_payment_amount);
                tvPaymentSource = itemView.findViewById(R.id.tv_source);
                tvPaymentStatus = itemView.findViewById(R.id.tv_payment_status);
                tvAutopay = itemView.findViewById(R.id.tv_autopay);
                btnCancel = itemView.findViewById(R.id.btn_cancel);
                tvConfirmationNumber = itemView.findViewById(R.id.tv_confirmation_number);
                tvConfirmationNumberTitle = itemView.findViewById(R.id.tv_confirmation_title);
                view = itemView;
            }

            final void bind(UnifiedPayment payment) {
                this.paymentId = payment.getId();
                this.payment = payment;
                // Holders are recycled, so the cancel button and the strike-through are reset on
                // every bind and shown again only for the rows they belong to.
                this.btnCancel.setVisibility(View.GONE);
                tvPaymentDate.setPaintFlags(tvPaymentDate.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                tvPaymentAmount.setPaintFlags(tvPaymentAmount.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                this.tvPaymentAmount.setText(new CurrencyFormatter('$').format(payment.getAmount()));
                this.tvPaymentDate.setText(payment.getPaymentDate());
                this.tvPaymentStatus.setText(payment.getStatus());

                String confirmationNumber = payment.getConfirmationNumber();

                if (TextUtil.hasValue(confirmationNumber)) {
                    // The confirmation number is split after its sixth character to show it on two
                    // lines, e.g. "ABC123XYZ" becomes "ABC123" and "XYZ". A value of six characters
                    // or fewer is shown on one line.
                    tvConfirmationNumber.setText(confirmationNumber.length() <= 6 ? confirmationNumber
                            : String.format("%s\n%s", confirmationNumber.substring(0, 6), confirmationNumber.substring(6)));

                    this.tvConfirmationNumberTitle.setVisibility(View.VISIBLE);
                    this.tvConfirmationNumber.setVisibility(View.VISIBLE);
                } else {
                    this.tvConfirmationNumberTitle.setVisibility(View.GONE);
                    this.tvConfirmationNumber.setVisibility(View.GONE);
                }

                // String.valueOf turns a null status into "null", which matches no case, so such a
                // row keeps the reset state with no cancel button and no strike-through.
                switch (String.valueOf(payment.getStatus())) {
                    case "Pending":
                        btnCancel.setVisibility(View.VISIBLE);
                        // For a pending row both a long press on the whole item and the cancel
                        // button open the same confirmation dialog.
                        view.setOnLongClickListener(v -> {
                            cancelPayment();
                            return true;
                        });

                        this.btnCancel.setOnClickListener(v -> cancelPayment());
                        break;
                    case "Failure":
                    case "Canceled":
                        tvPaymentDate.setPaintFlags(tvPaymentDate.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        tvPaymentAmount.setPaintFlags(tvPaymentAmount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        break;
                }

                this.tvPaymentSource.setText(payment.getSource());

                // The row shows one of two fixed labels, autopay or regular, chosen by isAutopay.
                this.tvAutopay.setText(payment.isAutopay() ? getString(R.string.info_payment_type_autopay) : getString(R.string.info_payment_type_regular));
            }

            private void cancelPayment() {
                // The dialog needs a context, which is null once the fragment is detached, so
                // nothing is shown in that case.
                if(PaymentHistoryFragment.this.getContext() == null)
                    return;
                // Captures the payment at click time; the response callback compares it with the
                // holder's current payment to tell whether the holder was rebound meanwhile.
                UnifiedPayment cancelled = payment;

                MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(PaymentHistoryFragment.this.getContext());

                dialogBuilder.setTitle(R.string.title_cancel_payment);
                // The prompt reuses the amount and date text already formatted on the row, for
                // example "$25.00" and the payment date string.
                dialogBuilder.setMessage(PaymentHistoryFragment.this.getString(R.string.prompt_cancel_payment, tvPaymentAmount.getText(), tvPaymentDate.getText()));
                dialogBuilder.setCancelable(true);

                // The cancel is a PATCH to the cancel route for this payment id. On success the
                // payment is marked canceled and, if this holder still shows it, its views change;
                // the list is not reloaded.
                dialogBuilder.setPositiveButton(
                        R.string.yes,
                        (dialog, id) ->

                                new HttpTask(
                                        HttpRequestMethod.PATCH,
                                        PaymentHistoryFragment.this.getString(R.string.route_cancel_payment, User.getInstance().getAccountName(), paymentId))
                                        .listener(-1, (taskId, response) -> {
                                            if (!isAdded())
                                                return;

                                            if (response.getResponseStatus().isOK()) {
                                                // The model is updated even if the row was recycled,
                                                // so a later bind of this payment strikes it through
                                                // and getItemViewType returns 1 for it.
                                                cancelled.setStatus("Canceled");
                                                if (payment != cancelled)
                                                    return;
                                                tvPaymentStatus.setText(R.string.cancelled);

                                                btnCancel.setVisibility(View.GONE);
                                                tvPaymentAmount.setPaintFlags(tvPaymentAmount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                                tvPaymentDate.setPaintFlags(tvPaymentDate.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                            } else {
                                                // On failure the row is left unchanged and the
                                                // response status text is both logged and shown to
                                                // the user.
                                                Log.e(TAG, response.getResponseStatus().toString());
                                                Toast.makeText(PaymentHistoryFragment.this.getContext(), response.getResponseStatus().toString(), Toast.LENGTH_LONG).show();
                                            }
                                        })
                                        .execute());

                dialogBuilder.setNegativeButton(
                        R.string.no,
                        (dialog, id) -> dialog.cancel());
                dialogBuilder.create().show();
            }
        }
    }
}
