/*
 * A background thread that posts one stop and line query over HTTP as a form-encoded body and
 * reads the whole reply. It shows the reply from its first "EMT" onward in the StringItem shared
 * with the MIDlet. It also swaps the waiting image in the form's first slot for the logo. The
 * cancelada flag is shared with the UI thread and read and written under this object's monitor, so
 * a reply arriving after Volver changes nothing on screen.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

class PrimeThread extends Thread {
	String linea ="";
	String parada = "";
	StringItem resultText;
	Form resultForm;
	StringItem item2 = new StringItem( "Aviso:","\nExiste una nueva version de la aplicacion con nuevas funcionalidades que puedes descargarte de www.transit.example/j2me. ");
	ImageItem imagen2;
	// Volver la pone a true: lo que responda el servidor despues ya no se muestra.
	boolean cancelada = false;

    PrimeThread(String lin, String par, StringItem resTxt, Form resForm, ImageItem imagen) {
    	linea=lin;
    	parada=par;
    	resultText = resTxt;
    	resultForm = resForm;
    	imagen2=imagen;
    }
    
    public void run() {    	
    	String cadena = "";
    	StringBuffer datos = new StringBuffer();
    	//Aniado para enviar los parametros por POST
    	OutputStream os = null;
    	String parametros = "";
    	HttpConnection instance = null;
    	DataInputStream dis = null;
        String getUrl = "http://services.transit.example:8080/proxy/services/tespera2.asp";                                                                
        try { 
            // Preset so that a failure while opening or writing the connection reports this
            // message, which the catch below extends.
            cadena = "No se ha podido establecer la conexion.";   
            instance = (HttpConnection)Connector.open(getUrl, Connector.READ_WRITE);
			instance.setRequestProperty("IF-Modified-Since",
					"20 Jan 2001 16:19:14 GMT");
			instance.setRequestProperty("User-Agent",
					"Profile/MIDP-1.0 Configuration/CLDC-1.0");
			instance.setRequestProperty("Content-Language", "es-ES");
			//Se aniaden estas cabeceras para enviar los parametros por POST
			instance.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			// Method and headers must be set before openOutputStream, since opening the output
			// stream starts the request body.
			instance.setRequestMethod(HttpConnection.POST);
			os = instance.openOutputStream(); 			
			// The body is built in pieces, e.g. line 27 and stop 1234 give
			// "linea=27&parada=1234&movil=JAVA".
			parametros = "linea="+linea;
		    os.write(parametros.getBytes());
			parametros = "&parada="+parada;
    		os.write(parametros.getBytes());
    		parametros = "&movil=JAVA";
    		os.write(parametros.getBytes());
    		    		    		    		    		
    		int responseCode = instance.getResponseCode();
            // Status 100 is accepted as success alongside 200.
            if (responseCode == HttpConnection.HTTP_OK || responseCode == 100) {
                dis = instance.openDataInputStream();                    
                int ch;
                while ((ch = dis.read()) != -1) {
                    // Each byte becomes one char, so characters encoded in more than one byte are
                    // not decoded.
                    datos.append((char) ch);
                }                                    
                // If the reply has no "EMT", or starts with it, the computed start index is below
                // zero, so substring throws and the catch reports the preset message.
                String tipo = datos.toString().substring(datos.toString().indexOf("EMT")-1,datos.toString().indexOf("EMT")).substring(0,1);                    
                // Only the text from the first "EMT" on is shown, so "x0EMT 5 min" shows "EMT 5
                // min".
                cadena =datos.toString().substring(datos.toString().indexOf("EMT"));
                // The notice is added only when the reply lacks "0EMT", so a reply containing
                // "1EMT" gets it, and it is skipped once Volver has cancelled.
                if (datos.toString().indexOf("0EMT")<0){
                	synchronized (this) {
                		if (!cancelada) resultForm.append(item2);
                	}
                }
            } else {                                                
                cadena = "Error en la recepcion.";
                throw new Exception("HTTP response code: "  + responseCode);                                                                        
            } 
		} catch (Exception e) { 
	    // Appends the configuration advice to whichever message was set before the failure.
	    cadena = cadena+"\n Por favor revise los parametros de configuracion del telefono ";					
	    cadena = cadena+"o consulte nuestra pagina web (www.transit.example) en el apartado dee tiempo de espera";
		}
		finally {         
            //Nos aseguramos de cerrar el canal	        	
            try {                        
            //Cierra el canal de conexion
            if (instance != null) {                        
                    instance.close();
            }
            //Cierra el canal de entrada de datos
            if (dis != null) {                        
                    dis.close(); 
            }                                        
            if (os != null) {                        
            		os.close();
            }
            } catch (IOException e) 
        { 
        	   
        }                
		}
		// This is checked under the same lock Volver uses, so after cancellation the form is left
		// untouched; otherwise the reply text is shown and slot 0 gets the logo.
		synchronized (this) {
			if (cancelada) return;
			resultText.setText("\n"+cadena);
			resultForm.set(0, imagen2);
		}
	}
}
