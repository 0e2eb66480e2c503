/*
 * Small activity that asks for a prism number for an order and hands both values back to the
 * caller. The order field is prefilled from the CODPED extra. Confirming with a non-blank prism
 * returns RESULT_OK with PRISMA and CODPED, while the cancel button returns RESULT_CANCELED.
 */
package separacao.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class getPrisma extends Activity {

	TextView btConfir;
	TextView btVoltar;
	EditText edPrisma, edCodPed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.frm_prisma);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		btVoltar = (TextView) findViewById(R.id.prismaCancelar);
		btConfir = (TextView) findViewById(R.id.prismaConfirmar);
		edPrisma = (EditText) findViewById(R.id.editPrisma);
		edCodPed = (EditText) findViewById(R.id.editOperacao);

		Bundle extras = getIntent().getExtras();

		// The order code stays editable, and the returned CODPED is whatever the field holds at
		// confirmation.
		if (extras != null)
			edCodPed.setText(extras.getString("CODPED"));

		TextView tv = (TextView) findViewById(R.id.labelPrisma);
		// fontTitulo is set in MenuActivity.onCreate.
		tv.setTypeface(MenuActivity.fontTitulo);
		
		btVoltar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		btConfir.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Blank or whitespace-only input is rejected, but the value returned below is not
				// trimmed.
				if (edPrisma.getText().toString().trim().equals("")) {
					new mxAlert(getPrisma.this, "Informe o número do prisma.").Show();
					return;
				}

				Intent i = new Intent();
				i.putExtra("PRISMA", edPrisma.getText().toString());
				i.putExtra("CODPED", edCodPed.getText().toString());
				setResult(RESULT_OK, i);
				finish();

			}
		});

		// Done on the keyboard runs the same validation and return as the confirm button.
		edPrisma.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
				case EditorInfo.IME_ACTION_DONE:
					btConfir.performClick();
					return true;
				}
				return false;
			}
		});
	}

}
