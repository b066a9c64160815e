/*
 * Hosts a vertical container into which payment-method rows are inflated one by one, each showing
 * a card image, a description with the last four token characters, the payee name and an optional
 * expiry. The container is found in onCreateView, so insertPaymentMethod and both
 * removePaymentMethod overloads only work after the view exists. Each inserted row gets a
 * generated view id and is returned to the caller, who can keep the view or its id to remove it
 * later; the shorter insert overloads pass null listeners, leaving the row unclickable and its
 * "more" button hidden.
 */
package com.dalviro.customerportalapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.model.customerportal.PaymentMethod;
import com.dalviro.customerportalapp.model.type.PaymentType;
import com.dalviro.customerportalapp.text.TextUtil;

public class PaymentMethodContainer extends Fragment {
    private LinearLayout paymentMethodContainer;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_method_container, container, false);

        paymentMethodContainer = view.findViewById(R.id.payment_method_container);

        return view;
    }

    public final LinearLayout getPaymentMethodContainer() {
        return paymentMethodContainer;
    }

    public final void removePaymentMethod(View view) {
        paymentMethodContainer.removeView(view);
    }

    public final void removePaymentMethod(int id) {
        // findViewById searches the container and its descendants by the id that
        // insertPaymentMethod generated for the row.
        removePaymentMethod(paymentMethodContainer.findViewById(id));
    }

    public final View insertPaymentMethod(PaymentMethod paymentMethod) {
        return insertPaymentMethod(paymentMethod, null, null);
    }

    public final View insertPaymentMethod(PaymentMethod paymentMethod, View.OnClickListener onClickListener) {
        return insertPaymentMethod(paymentMethod, onClickListener, null);
    }

    public final View insertPaymentMethod(PaymentMethod paymentMethod, View.OnClickListener onClickListener, View.OnClickListener onMoreClickListener) {
        PaymentType paymentType = PaymentType.fromName(paymentMethod.getSource());

        View paymentMethodLayout = getLayoutInflater().inflate(R.layout.payment_method, paymentMethodContainer, false);
        // A fresh id per row lets the same layout be inflated many times and still be removed one
        // by one through removePaymentMethod(int).
        paymentMethodLayout.setId(View.generateViewId());

        TextView tvCardDescription = paymentMethodLayout.findViewById(R.id.tv_card_description);
        TextView tvExpiry = paymentMethodLayout.findViewById(R.id.tv_card_expiry);
        TextView tvPayeeName = paymentMethodLayout.findViewById(R.id.tv_payee_name);
        ImageView ivCardImage = paymentMethodLayout.findViewById(R.id.iv_card_image);
        String paymentToken = paymentMethod.getToken();

        ivCardImage.setImageResource(paymentType.getImageResourceId());

        tvPayeeName.setText(paymentMethod.getPayeeName());
        tvCardDescription.setText(
                getString(R.string.format_payment_method_desc, getString(paymentType.getNameResourceId()), paymentToken.substring(paymentToken.length() - 4)));

        String expiry = paymentMethod.getExpirationDate();
        // Expiry is read as MMYY: "0427" gives month "04" and year "27". An empty value or the
        // literal text "null" hides the view with INVISIBLE, which keeps its space in the row.
        if (!TextUtil.isEmpty(expiry) && !expiry.equals("null")) {
            String month = expiry.substring(0, 2);
            tvExpiry.setText(getString(R.string.format_expires, month, expiry.substring(2, 4)));

        } else {
            tvExpiry.setVisibility(View.INVISIBLE);
        }

        paymentMethodContainer.addView(paymentMethodLayout);

        if (onClickListener != null) {
            paymentMethodLayout.setOnClickListener(onClickListener);
        }

        // The "more" button stays in its layout default state unless a listener is supplied, in
        // which case it is made visible and wired here.
        if (onMoreClickListener != null) {
            ImageView ivMore = paymentMethodLayout.findViewById(R.id.btn_more);
            ivMore.setVisibility(View.VISIBLE);
            ivMore.setOnClickListener(onMoreClickListener);
        }

        return paymentMethodLayout;
    }
}
