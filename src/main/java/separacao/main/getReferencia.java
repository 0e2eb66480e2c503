/*
 * Small activity that asks for a location and returns it to the caller. Confirming with non-blank
 * text returns RESULT_OK with the REFERENCIA extra, while the cancel button returns
 * RESULT_CANCELED.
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

public class getReferencia extends Activity {

	TextView btConfir;
	TextView btVoltar;
	EditText edReferencia;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.frm_referencia);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The frm_referencia layout reuses the prisma button ids.
		btVoltar = (TextView) findViewById(R.id.prismaCancelar);
		btConfir = (TextView) findViewById(R.id.prismaConfirmar);
		edReferencia = (EditText) findViewById(R.id.editReferencia);

		TextView tv = (TextView) findViewById(R.id.labelReferencia);
		tv.setTypeface(MenuActivity.fontTitulo);
		
		btVoltar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		btConfir.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Whitespace-only input is rejected, but the returned text keeps its surrounding
				// spaces.
				if (edReferencia.getText().toString().trim().equals("")) {
					new mxAlert(getReferencia.this, "Informe a localização.").Show();
					return;
				}

				Intent i = new Intent();
				i.putExtra("REFERENCIA", edReferencia.getText().toString());
				setResult(RESULT_OK, i);
				finish();

			}
		});

		// Done on the keyboard runs the same validation and return as the confirm button.
		edReferencia.setOnEditorActionListener(new TextView.OnEditorActionListener() {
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
