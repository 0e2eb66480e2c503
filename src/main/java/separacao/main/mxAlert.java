/*
 * Wraps an AlertDialog.Builder to show a titled message dialog with enlarged text and buttons. The
 * constructor fills the builder and sets a default neutral "Confirma" button with no listener, and
 * the setButton methods replace or add buttons. ShowMsg, directly or through Show, then creates
 * and displays the dialog, so buttons must be set before showing.
 */
package separacao.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.widget.Button;
import android.widget.TextView;

class mxAlert {
    AlertDialog.Builder builder;
    public AlertDialog alert;

    /**
     * The message sits in a TextView sized 22 with 15 pixel padding, the same size later given to
     * the buttons.
     */
    public mxAlert(Context pcContexto, CharSequence pcMSG) {
        ContextThemeWrapper cw = new ContextThemeWrapper(pcContexto, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        builder = new AlertDialog.Builder(cw);
        TextView msg = new TextView(pcContexto);
        msg.setText(pcMSG);
        msg.setTextSize(22.0f);
        msg.setPadding(15, 15, 15, 15);
        builder.setView(msg);
        builder.setTitle("Separação de produtos");
        setButtonNo("Confirma");
    }

    public int Show() {
        ShowMsg(null);
        return 0;
    }

    public void setButtonNo(String pcTexto) {
        builder.setNeutralButton(pcTexto, null);
    }

    public void setButtonNo2(String pcTexto, DialogInterface.OnClickListener pOnClickListener) {
        builder.setNeutralButton(pcTexto, pOnClickListener);
    }

    public void setButtonYes(String pcTexto, DialogInterface.OnClickListener pOnClickListener) {
        builder.setPositiveButton(pcTexto, pOnClickListener);
    }

    public void ShowMsg(Drawable dr) {
        alert = builder.create();
        if(dr != null)
            alert.setIcon(dr);

        // Buttons exist only once the dialog is shown, so their text size is set in the show
        // listener; a button that was never added comes back null and is skipped.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                Button button1 = alert.getButton(DialogInterface.BUTTON_NEUTRAL);
                Button button2 = alert.getButton(DialogInterface.BUTTON_POSITIVE);

                if (button1 != null)
                    button1.setTextSize(22.0f);

                if (button2 != null)
                    button2.setTextSize(22.0f);
            }
        });
        alert.show();
    }
}
