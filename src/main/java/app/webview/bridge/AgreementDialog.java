/*
 * Title-less consent dialog for the user agreement and privacy policy that stores acceptance and
 * then notifies the activity. Accepting writes firstRun=false to the private "share" preferences,
 * dismisses the dialog and calls activity.onAgreementAccepted(). Declining ends the process.
 * Touches outside the dialog do not close it.
 */
package app.webview.bridge;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bribelor.game.app.MainActivity;
import com.bribelor.game.app.R;

public class AgreementDialog extends Dialog {

    /**
     * Read only in onCreate, so it must be set before the dialog is first shown if the decline
     * button is to be hidden.
     */
    public boolean cancelVisible = true;
    public MainActivity activity;

    public AgreementDialog(MainActivity activity) {
        super(activity);
        this.activity = activity;
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView, so this order cannot be
        // swapped.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_agreement_dialog);

        Button btnCancel = findViewById(R.id.btn_cancel);
        Button btnOk = findViewById(R.id.btn_ok);
        TextView title = findViewById(R.id.title);
        TextView alertMsg = findViewById(R.id.alert_message);
        btnOk.setText("同意并接受");
        btnCancel.setText("暂不同意");

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.btn_ok) {
                    // commit writes synchronously, so the flag is already stored when the activity
                    // is notified below.
                    SharedPreferences p = activity.getSharedPreferences("share", Context.MODE_PRIVATE);
                    SharedPreferences.Editor e = p.edit();
                    e.putBoolean("firstRun", false);
                    e.commit();
                    dismiss();
                    activity.onAgreementAccepted();
                } else if (v.getId() == R.id.btn_cancel) {
                    // Declining stops the whole process rather than just closing the dialog.
                    System.exit(0);
                }
            }
        };
        btnCancel.setOnClickListener(onClickListener);
        btnOk.setOnClickListener(onClickListener);
        title.setText("用户协议和隐私政策");
        String str = "请你务必审慎阅读、充分理解\"用户协议\"和\"隐私政策\"各条款，包括但不限于:为了更好的向你提供服务,我们需要收集你的设备标识、操作日志等信息用于分析、优化应用性能。你可阅读《用户协议》和《隐私政策》了解详细信息。如果你同意，请点击下面按钮开始接受我们的服务。";
        SpannableString spannableString = new SpannableString(str);
        // Span offsets are character indices into str, with the start inclusive and the end
        // exclusive, so any edit to the text means recomputing them.
        spannableString.setSpan(new LinkSpan("https://app.example/static/agreement/user.html", this.activity.getResources().getColor(R.color.input_focus_color)), 85, 91, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new LinkSpan("https://app.example/static/agreement/privacy.html", this.activity.getResources().getColor(R.color.input_focus_color)), 92, 98, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        alertMsg.setText(spannableString);
        // Without LinkMovementMethod the link spans would be drawn but would not react to taps.
        alertMsg.setMovementMethod(LinkMovementMethod.getInstance());
        btnCancel.setVisibility(cancelVisible ? View.VISIBLE : View.GONE);
    }
}
