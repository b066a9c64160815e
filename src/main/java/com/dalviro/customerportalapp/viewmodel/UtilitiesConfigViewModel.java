/*
 * Keeps the current UtilityDetails in LiveData, so observers are told of each update and later
 * readers can fetch the latest value.
 */
package com.dalviro.customerportalapp.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.dalviro.customerportalapp.model.customerportal.UtilityDetails;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UtilitiesConfigViewModel extends ViewModel {

	private final MutableLiveData<UtilityDetails> viewState;

	public UtilitiesConfigViewModel() {
		super();
		viewState = new MutableLiveData<>();
	}

	@NotNull
	public LiveData<UtilityDetails> getViewState() {
		return viewState;
	}

	public void updateViewState(UtilityDetails utilityDetails) {
		// setValue must be called on the main thread; observers receive the new value there.
		this.viewState.setValue(utilityDetails);
	}

	@Nullable
	public UtilityDetails getCurrentViewState() {
		// Null until the first update.
		return viewState.getValue();
	}
}
