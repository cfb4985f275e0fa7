/*
 * Entry point of the MIDlet: the constructor stores itself in the static midlet field, builds the
 * main canvas and makes it current. On destroy it may open a page for a link the canvas asked for.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BPGameMIDlet extends MIDlet   { 
	Display display;
    MainCanvas mainCanvas = null;
    static BPGameMIDlet midlet;
   
   
    public BPGameMIDlet()   {
        midlet = this;
        display = Display.getDisplay(this);
        mainCanvas = new MainCanvas(this);
        display.setCurrent(mainCanvas);
    }
    
    public void startApp() { 
    }    
    public void pauseApp() {
    }    
    
    public void destroyApp(boolean unconditional) {  
    	 if(mainCanvas.isLinkRequest)
         {
         	try{
 	        		System.out.println("wap");
 	        		// Runs only when the canvas set isLinkRequest. Any exception from the platform
 	        		// request is swallowed, so shutdown still completes.
 	        		midlet.platformRequest("http://" + MainCanvas.linkRequest);
 	        	}
 	        	catch(Exception e){}	
         }
    }    
}
