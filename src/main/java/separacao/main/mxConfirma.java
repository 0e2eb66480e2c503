/*
 * Shows a confirmation screen whose text comes from the "MSG" extra of the starting intent, and
 * keeps the screen on while open. Confirmar finishes with RESULT_OK; Cancelar finishes without
 * setting a result, so the caller receives RESULT_CANCELED.
 */
package separacao.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

public class mxConfirma extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.frm_confirma);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    
	    TextView loTitulo = (TextView)findViewById(R.id.confirma2Titulo);
	    TextView loCancelar = (TextView)findViewById(R.id.confirma2Cancelar);
	    TextView loConfirmar = (TextView)findViewById(R.id.confirma2Confirmar);
	    EditText loMsg = (EditText)findViewById(R.id.confirma2Msg);
	    
	    // Cleared first so that missing extras leave an empty field.
	    loMsg.setText("");
	    
	    Bundle bParams = getIntent().getExtras();
	    if(bParams != null) {
	    	loMsg.setText(bParams.getString("MSG"));
	    }
	    	
	    
	    loCancelar.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		finish();
	    	}
	    });
	    
	    loConfirmar.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		setResult(RESULT_OK);
	    		finish();
	    	}
	    });
	    
	}

}
