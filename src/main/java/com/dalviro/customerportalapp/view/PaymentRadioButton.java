/*
 * Radio button that carries a payment amount and a deposit id as strings and parses them into
 * numbers when they are read.
 */
package com.dalviro.customerportalapp.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.dalviro.customerportalapp.text.TextUtil;

public class PaymentRadioButton extends AppCompatRadioButton
{

	private String amount;
	private String depositId;

	public PaymentRadioButton(Context context)
	{super(context);}

	public PaymentRadioButton(Context context,AttributeSet attrs)
	{super(context,attrs);}

	public PaymentRadioButton(Context context,AttributeSet attrs,int defStyleAttr)
	{super(context,attrs,defStyleAttr);}

	/**
	 * Used when building buttons in code; the XML-inflation constructors leave both values unset
	 * until the setters run.
	 */
	public PaymentRadioButton(Context context,String amount,String depositId)
	{
		super(context);
		this.amount = amount;
		this.depositId = depositId;
	}

	public Double getAmount()
	{ return Double.parseDouble(amount); }

	public void setAmount(String amount)
	{ this.amount = amount; }

	/**
	 * A deposit id with no value (per TextUtil.hasValue) yields null without a parse attempt; any
	 * other value must parse as a long.
	 */
	public Long getDepositId()
	{ return TextUtil.hasValue(depositId) ? Long.parseLong(depositId) : null; }

	public void setDepositId(String depositId)
	{ this.depositId = depositId; }
}
