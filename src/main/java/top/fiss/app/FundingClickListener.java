package top.fiss.app;

import android.view.View;

/**
 * Forwards the eight values captured when the row was built to the owner's handler. The argument order must match that handler's parameters.
 */
public final class FundingClickListener implements View.OnClickListener {
   public final FundingActivity owner;
   public final String text1;
   public final String text2;
   public final double number1;
   public final double number2;
   public final String text3;
   public final String text4;
   public final String text5;
   public final String text6;

   public FundingClickListener(FundingActivity owner, String text1, String text2, double number1, double number2, String text3, String text4, String text5, String text6) {
      this.owner = owner;
      this.text1 = text1;
      this.text2 = text2;
      this.number1 = number1;
      this.number2 = number2;
      this.text3 = text3;
      this.text4 = text4;
      this.text5 = text5;
      this.text6 = text6;
   }

   @Override
   public final void onClick(View view) {
      // Runs on every click with the same captured values.
      this.owner.showDepositDetail(this.text1, this.text2, this.number1, this.number2, this.text3, this.text4, this.text5, this.text6);
   }
}
