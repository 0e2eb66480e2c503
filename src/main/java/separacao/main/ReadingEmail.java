/*
 * Turns every message in a mail inbox into an Android notification and then removes the messages.
 * The account is read through MenuActivity's static service, so MenuActivity.onCreate must have
 * run first. All network I/O happens synchronously inside main.
 */
package separacao.main;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.sql.ResultSet;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

/**
 * Reads the IMAPS inbox, with the account kept in the company server's mxcfgcfi (CFIUEMCFG,
 * CFISEMCFG) rather than in the app. For each message it posts a notification with the subject and
 * flags the message deleted. folder.close(true) then expunges every flagged message. Errors are only
 * printed.
 */
class ReadingEmail {
	
    public void main(Context ctx) {     
        
        Context context = ctx.getApplicationContext();  
        Properties properties = new Properties();  
          
        // With this property, session.getStore() returns an IMAP-over-SSL store.
        properties.setProperty("mail.store.protocol", "imaps");  
                
        try {  
            Session session = Session.getInstance(properties, null);  
            Store store = session.getStore();  
            ResultSet conta = MenuActivity.service.jdbcExecQuery("select (select cfivalcfg from mxcfgcfi where cficmpcfg = 'CFIUEMCFG') as usu, (select cfivalcfg from mxcfgcfi where cficmpcfg = 'CFISEMCFG') as snh");
            store.connect("imap.gmail.com", MenuActivity.service.jdbcGetString(conta, "usu"), MenuActivity.service.jdbcGetString(conta, "snh"));  
            Folder folder = store.getFolder("INBOX");  
            // READ_WRITE is needed so the DELETED flags set below are kept and expunged on close.
            folder.open(Folder.READ_WRITE);  
              
            int cont = folder.getMessageCount();  
              
            if(cont > 0) {  
                Message message = null;  
                // x runs from 0 to cont-1, while mail message numbers start at 1, hence
                // getMessage(x + 1).
                for(int x=0;x<=(cont - 1);x++){  
                    message = folder.getMessage(x + 1);  
                      
                    message.setFlag(Flags.Flag.DELETED, true);  
                    
                    // A time-based request code gives each notification its own PendingIntent,
                    // which opens MenuActivity.
                    PendingIntent pending = PendingIntent
                    	    .getActivity(context, (int) System.currentTimeMillis(),
                    	            new Intent(context, MenuActivity.class),
                    	            PendingIntent.FLAG_UPDATE_CURRENT);                        
                   
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext())
                       .setSmallIcon(android.R.drawable.ic_dialog_email)
                       .setContentTitle("Separação")
                       .setContentIntent(pending)
                       .setContentText(message.getSubject())
                       .setAutoCancel(true)
                       .setVibrate(new long[]{1000,1000,2000});

					Notification notification = builder.build();
                    NotificationManager ncon = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Ids restart at 1 on every call, so a later run replaces the notifications of
                    // an earlier one.
                    ncon.notify(x + 1, notification);
        
                            
                    
                }  
            }  
            folder.close(true);  
            store.close();
        } catch (Exception e) {  	
            e.printStackTrace();  
        }  
    }
    
}
