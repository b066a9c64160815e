// Stand-in for the unavailable Bolt consumer SDK (com.bolt.consumersdk): the tokeniser's callback.
package com.bolt.consumersdk;

import com.bolt.consumersdk.domain.CCConsumerAccount;
import com.bolt.consumersdk.domain.CCConsumerError;

/**
 * Receives the result of CCConsumer.Api.generateAccountForCard on the main thread.
 */
public interface CCConsumerTokenCallback {

    void onCCConsumerTokenResponse(CCConsumerAccount account);

    void onCCConsumerTokenResponseError(CCConsumerError error);
}
