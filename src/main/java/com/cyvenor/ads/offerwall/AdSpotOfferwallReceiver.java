package com.cyvenor.ads.offerwall;

/**
 *
 * This is an interface that can receive evaluation of the offer made by the user.
 *
 * @see Factory
 *
 */
public interface AdSpotOfferwallReceiver {

    /**
     *
     * Allow reward
     *
     * @param amount Reward Amount
     * @param offer Offer completed
     * @return true : when granting the reward succeeded<br>false : when granting the reward failed
     */
    public boolean retrieve(int amount, Offer offer);

    /**
     *
     * Finalizes the offer when an error occurs.
     *
     * @param offer Offer completed
     */
    public boolean finalizeOnError(Offer offer);
}
