/*
 * A MIDlet that asks for a bus stop number and an optional line, remembers the last pair in the
 * record store "EMTDatos", and shows the waiting-time reply on a second form. The constructor
 * builds both forms and fills the fields from the stored records. Pressing Consulta replaces the
 * stored records with the current input. It then starts a PrimeThread that posts the query and
 * writes the reply into the shared res item and F02. Volver flags that thread as cancelled, resets
 * F02 and returns to F01.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class EMTMadrid extends MIDlet implements CommandListener{
        
    private Command exitCommand; 
    private Command GoCommand; 
    private Command volverCommand;  
    private Display D01;
    private Form F01;
    private Form F02;
    
    /**
     * The stop field takes at most 4 digits; the line field takes up to 3 characters of any kind
     * and may be left empty.
     */
    private TextField parada = new TextField("Parada", "", 4, TextField.NUMERIC);  
    private TextField linea = new TextField("Linea (opcional)", "", 3, TextField.ANY);  
      
    private RecordStore rcStore = null;    
    private StringItem res = new StringItem("","");
    
    /**
     * Worker for the latest query, replaced by each Consulta and used by Volver to cancel the
     * display of its reply.
     */
    private PrimeThread p;
    /**
     * imagen2 is the logo the worker puts into F02 slot 0 when a reply arrives; imagen3 is the
     * waiting image that Volver puts back there.
     */
    private ImageItem imagen2;
    private ImageItem imagen3;
    
    
    public EMTMadrid() {
    	StringItem item2 = new StringItem( "Importante:","\nEsta aplicacion necesita conectarse por GPRS/UMTS para obtener el resultado de la consulta ");
        
    	D01 = Display.getDisplay(this);
    	exitCommand = new Command("Salir", Command.EXIT, 2);
    	GoCommand = new Command("Consulta", Command.ITEM, 1);
    	volverCommand = new Command("Volver", Command.BACK, 1);
    	F01 = new Form("Consulta del Tiempo de Espera");
    	F02 = new Form("Respuesta");

        // Imagenes
        try {        	
        	Image imagen = null; 
        	Image imagen10 = null; 
    		// If either image resource cannot be loaded, createImage throws and the empty catch
    		// leaves the forms without images, so F02 then starts with res at index 0.
    		imagen = Image.createImage("/logo.gif");
    		imagen10 = Image.createImage("/Notif1.gif");
    		ImageItem imagenItem = new ImageItem("", imagen, ImageItem.LAYOUT_CENTER, "EMT");	
    		imagen2 = new ImageItem("", imagen, ImageItem.LAYOUT_CENTER, "EMT");	
    		imagen3 = new ImageItem("", imagen10, ImageItem.LAYOUT_CENTER, "ESPERE");	
    		F01.append(imagenItem);
    		F02.append(imagen3);
        }
		catch (Exception e) { //Si no esta el logo que no haga nada 
		}  
		
		
        // Recupera la ultima parada y linea consultadas
        String[] datos = {"", ""};
        try {
        try {
            // Opening with false throws when the store does not exist yet, for example on first
            // run, and the catch below leaves both fields empty.
            rcStore = RecordStore.openRecordStore("EMTDatos", false);
            int i = 0;
            RecordEnumeration recLista = rcStore.enumerateRecords(null, null, false);
            while (recLista.hasNextElement()) {
                // The first record goes to datos[0] and every later one overwrites datos[1]; the
                // mapping below relies on the line record coming first, and enumerateRecords
                // without a comparator defines no order.
                datos[i] = verRegistro(rcStore, recLista.nextRecordId());              
                if (i<1) i++;
            }   
            rcStore.closeRecordStore();                        
            // i reaches 1 as soon as any record was read; with only one record, the stop field
            // gets the empty datos[1].
            if (i>=1) { 
	            parada.setString(datos[1]);
            	linea.setString(datos[0]);         
            }
            
            rcStore = null;
        } catch (RecordStoreException ex) {
            rcStore = null;
            parada.setString("");
            linea.setString("");
        }	
		}		
		catch (Exception e) {
			parada.setString("");
        	linea.setString("");
		} 
		
		F02.append(res);			
		F02.addCommand(volverCommand);    
        F02.addCommand(exitCommand);
        

        
      	F01.append(parada);
      	F01.append(linea);
      	F01.append(item2);      	
      	F01.addCommand(GoCommand);        
        F01.addCommand(exitCommand);
        D01.setCurrentItem(parada);
        F01.setCommandListener(this);
    }    
	  	
    public void startApp() throws MIDletStateChangeException { 
        D01.setCurrent(F01);    
    }    
    
    public void pauseApp() {
    }    
    
    public void destroyApp(boolean unconditional) {
    }
    
    public void commandAction(Command c, Displayable s) {    	
    	if (c == exitCommand) {
            destroyApp(false);
            notifyDestroyed();
        }	          
    	if (c == GoCommand) {
    		// size counts the characters entered, so an empty stop field shows the alert, after
    		// which the display returns to F01.
    		if (parada.size()==0){    		
    			Alert conAlert = new Alert("Respuesta",                                     
                		"Hay que introducir un valor en el campo de parada", 
                		null, 
                		AlertType.CONFIRMATION);    			    			
    			D01.setCurrent(conAlert);
    		} else {    			
    			  //insertamos
    			  try {
    				  // true creates the store on first use; deleting before adding keeps only
    				  // this query's two records, with the stop added first.
    				  rcStore = RecordStore.openRecordStore("EMTDatos", true);
    				  //Borro los registros antes de insertar
    				  borraRegistros(rcStore);
    				  //Inserto los nuevos registros
    				  guardaRegistro(rcStore,parada.getString());	
    				  guardaRegistro(rcStore,linea.getString());    				  
    				  rcStore.closeRecordStore();
     		          rcStore = null;
    	        } catch (RecordStoreException ex) {     		          
    	        }  
    	        
    			// A new thread is made per query and gets the shared res and F02, so it can write
    			// the reply into the form shown next.
    			p = new PrimeThread(linea.getString(),parada.getString(),res,F02,imagen2); 				
    			p.start();	            
    			
    			D01.setCurrent(F02);
				F02.setCommandListener(this );	
				res.setText("\nEspere un momento mientras se realiza la consulta");												
    		}
    	}
    	
    	if (c == volverCommand) {    		    			
			// La respuesta que aun no haya llegado ya no se muestra.
			synchronized (p) { p.cancelada = true; }
			// Put the waiting image back in slot 0, if the reply took it, and drop the new-version
			// notice, so the next query starts with the waiting image alone.
			if (F02.get(0) != imagen3) F02.set(0,imagen3);
			if (F02.size()>2) F02.delete(2);
    		F01.setCommandListener(this );
    		D01.setCurrent(F01);   		
    	} 
    }
    
    /**
     * Stores the string as one record in writeUTF form, a two-byte length followed by the encoded
     * bytes, so "1234" gives 6 bytes; write and add failures are ignored.
     */
    private void guardaRegistro(RecordStore myRecordStore, String Datos) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeUTF(Datos);
        } catch (IOException ex) {
        }
        byte TamInfo[] = baos.toByteArray();
        try {
            myRecordStore.addRecord(TamInfo, 0, TamInfo.length);
        } catch (RecordStoreException a) {
        }
    }
    
	/**
	 * Decodes one record written by guardaRegistro and returns an empty string if it cannot be
	 * read or decoded.
	 */
	private String verRegistro(RecordStore rcStore2, int idRegistro) {    
	    byte[] infocodificada = null;
	    String datos="";
	    try {
	        infocodificada = rcStore2.getRecord(idRegistro);
	        ByteArrayInputStream bais = new ByteArrayInputStream(infocodificada);
	        DataInputStream dis = new DataInputStream(bais);
	        try {
	        	datos= dis.readUTF();	            
	        } catch (IOException ex) {
	        }
	       
	    } catch (RecordStoreException c) {
	    }
	    return datos;
	}
	
	/**
	 * Deletes every record, but takes the enumeration from the field rcStore rather than the
	 * parameter, so callers must pass that same open store, as commandAction does.
	 */
	private void borraRegistros(RecordStore rcstBorrada){    
	    
	    RecordEnumeration recListaBorrada;
	    int idRegistroBorrado;
	    try {
	        // Borro los registros
	        recListaBorrada =  rcStore.enumerateRecords(null, null, false);		
	        while(recListaBorrada.hasNextElement()) {
	        	idRegistroBorrado = recListaBorrada.nextRecordId();
	        	rcstBorrada.deleteRecord(idRegistroBorrado);
	        }       	                
	    } catch (RecordStoreException b) {
	    }
	}
    
    
}
