// Stand-in for the applet host (a browser's Java plug-in or an applet viewer), which Java 17 no
// longer has. It does the host's part only: it gives Satellite a document base and the <param>
// values, puts it in a frame and calls init() and start().
// From the project root, after the build:
//   java -cp target/classes stubs/AppletHost.java theory=Yes [base=FOLDER]
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

public class AppletHost {
  @SuppressWarnings("removal")
  public static void main(String[] args) throws Exception {
	// name=value arguments stand for the page's <param> tags; a name without one answers null.
	Map<String,String> param=new HashMap<String,String>();
	for(String a:args) { int i=a.indexOf('='); if(i>0) param.put(a.substring(0,i),a.substring(i+1)); }
	URL base=new File(param.getOrDefault("base","")).getAbsoluteFile().toURI().toURL();
	Satellite applet=new Satellite();
	applet.setStub(new AppletStub() {
		public boolean isActive() { return true; }
		public URL getDocumentBase() { return base; }
		public URL getCodeBase() { return base; }
		public String getParameter(String name) { return param.get(name); }
		public AppletContext getAppletContext() { return null; }
		public void appletResize(int width,int height) { }
	});
	JFrame frame=new JFrame("AppletHost: Satellite");
	frame.getContentPane().add(applet);
	frame.setSize(780,650);
	frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	applet.init();
	frame.setVisible(true);
	applet.start();
  }
}
