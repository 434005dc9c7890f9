/*
 * Click handler that keeps one deposit order's fields from the time its row was built and opens
 * that order's detail through FundingActivity.showDepositDetail.
 */
package top.fiss.app;

import android.view.View;

/**
 * Forwards the eight values captured when the row was built to the owner's handler. The argument order must match that handler's parameters.
 */
public final class FundingClickListener implements View.OnClickListener {
   public final FundingActivity owner;
   public final String orderId;
   public final String currency;
   public final double payAmount;
   public final double creditAmount;
   public final String statusText;
   public final String createdAt;
   public final String txHash;
   public final String expiresAt;

   /**
    * Values are copied in once and the fields are final, so later changes to the source data do
    * not affect what a click shows.
    */
   public FundingClickListener(FundingActivity owner, String orderId, String currency, double payAmount, double creditAmount, String statusText, String createdAt, String txHash, String expiresAt) {
      this.owner = owner;
      this.orderId = orderId;
      this.currency = currency;
      this.payAmount = payAmount;
      this.creditAmount = creditAmount;
      this.statusText = statusText;
      this.createdAt = createdAt;
      this.txHash = txHash;
      this.expiresAt = expiresAt;
   }

   @Override
   public final void onClick(View view) {
      // Delegates all work to the owner activity.
      this.owner.showDepositDetail(this.orderId, this.currency, this.payAmount, this.creditAmount, this.statusText, this.createdAt, this.txHash, this.expiresAt);
   }
}
