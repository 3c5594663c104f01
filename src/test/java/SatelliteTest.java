/*
 * Drives the program as a user would, through clicks, text, mouse and wheel events sent on the
 * Swing event thread. open starts it through main, picks the new frame's Satellite and waits for
 * its startup; the applet test builds one by hand behind a stub instead. until polls a condition
 * every 5 ms for up to 20 s, steady waits for a value to stop changing, and option finds and
 * answers the dialog shown for the last place item. Each started instance is recorded, and the
 * cleanup after every test presses the clear button, joins the run thread and disposes the window.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** One test for each use of the program, run on a program started as main (or an applet host) starts it. */
class SatelliteTest {
	/**
	 * Static, so SatelliteRulesTest's cleanup sees it too; open also uses it to skip programs an
	 * earlier call in the same test returned.
	 */
	static final List<Satellite> started=new ArrayList<>();

	/** Starts the program through main and waits until its first paint has run setInit. */
	static Satellite open() throws Exception {
		// The frame search right after main needs main to have built its frame before returning;
		// it takes the first displayable JFrame whose first content component is a Satellite not
		// started yet.
		Satellite.main(new String[] {"Yes"});
		for(Frame f:Frame.getFrames())
			if(f.isDisplayable() && f instanceof JFrame j && j.getContentPane().getComponent(0) instanceof Satellite s
					&& !started.contains(s)) return ready(s);
		throw new AssertionError("no window");
	}
	static Satellite ready(Satellite s) {
		started.add(s);
		// startFlag 1 and a non-null imgWm mark the end of startup; tests that read images or
		// convert coordinates rely on it.
		until(() -> s.startFlag==1 && s.imgWm!=null);
		return s;
	}
	@AfterEach void clearAndClose() throws Exception {
		for(Satellite s:started) {
			// Read before the click, so the run that was going is the one joined, whatever th
			// holds afterwards.
			Thread t=s.th;
			edt(() -> s.btnCalC.doClick());
			if(t!=null) t.join(10000);
			SwingUtilities.getWindowAncestor(s).dispose();
		}
		// Emptied so the next test starts with no programs to skip or close.
		started.clear();
	}
	static void until(BooleanSupplier done) {
		long end=System.currentTimeMillis()+20000;
		while(!done.getAsBoolean()) {
			// Fails with "timed out" once 20 s have passed without the condition holding.
			assertTrue(System.currentTimeMillis()<end,"timed out");
			try { Thread.sleep(5); } catch(InterruptedException e) { throw new AssertionError(e); }
		}
	}
	/** Waits until the value has stopped changing and returns it. */
	static int steady(IntSupplier value) {
		int[] last={value.getAsInt(),0};
		// last[0] is the previous reading and last[1] how many readings in a row matched it; more
		// than 40 matches, about 200 ms at 5 ms a poll, counts as steady, and a value that never
		// settles fails at the deadline.
		until(() -> { int v=value.getAsInt(); last[1]=v==last[0] ? last[1]+1 : 0; last[0]=v; return last[1]>40; });
		return last[0];
	}
	/**
	 * invokeAndWait runs r on the event thread and waits, so event effects are done when it
	 * returns; it must not be called from the event thread itself.
	 */
	static void edt(Runnable r) throws Exception { SwingUtilities.invokeAndWait(r); }
	static void mouse(JPanel p,int id,int x,int y,int button) throws Exception {
		// A single click count at time 0 with no modifiers; button tells which mouse button.
		edt(() -> p.dispatchEvent(new MouseEvent(p,id,0,0,x,y,1,false,button)));
	}
	static void wheel(JPanel p,int x,int y,int notches) throws Exception {
		// Unit scrolling by one unit per notch; the sign of notches gives the direction.
		edt(() -> p.dispatchEvent(new MouseWheelEvent(p,MouseEvent.MOUSE_WHEEL,0,0,x,y,0,false,MouseWheelEvent.WHEEL_UNIT_SCROLL,1,notches)));
	}
	/**
	 * Depth first in component order, so get(0) is the first match as laid out.
	 */
	static <T> List<T> find(Container c,Class<T> type) {
		List<T> found=new ArrayList<>();
		for(Component x:c.getComponents()) {
			if(type.isInstance(x)) found.add(type.cast(x));
			if(x instanceof Container y) found.addAll(find(y,type));
		}
		return found;
	}
	static JDialog dialog() {
		JDialog[] d=new JDialog[1];
		// Keeps the last showing JDialog in Window.getWindows order.
		until(() -> { for(Window w:Window.getWindows()) if(w instanceof JDialog j && j.isShowing()) d[0]=j; return d[0]!=null; });
		return d[0];
	}
	/** Chooses the last place item and answers its dialog; null cancels. */
	static void option(Satellite s,String answer) throws Exception {
		// invokeLater, not edt: the selection shows a JOptionPane dialog, which holds the
		// event-thread call until it closes, so this thread must stay free to answer it.
		SwingUtilities.invokeLater(() -> s.cbCity.setSelectedIndex(s.cbCity.getItemCount()-1));
		JDialog d=dialog();
		edt(() -> {
			if(answer!=null) find(d,JTextField.class).get(0).setText(answer);
			// With an answer the first button is pressed, with null the second.
			find(d,JButton.class).get(answer==null ? 1 : 0).doClick();
		});
		// Waits for the dialog to be disposed; the empty edt call then lets events queued behind
		// it run, so the choice has taken effect before the test reads it.
		until(() -> !d.isDisplayable());
		edt(() -> {});
	}
	/**
	 * No integer digit is forced, so 0 prints as .000 and 3.5 as 3.500, as the labels show them.
	 */
	static String km(double v) { return new DecimalFormat(".000").format(v); }
	/**
	 * Joins the selected items, e.g. "-80°30′0″28°30′0″" for six longitude and latitude combos.
	 */
	static String sel(JComboBox<?>... boxes) {
		String s="";
		for(JComboBox<?> b:boxes) s+=b.getSelectedItem();
		return s;
	}
	static boolean shows(Satellite s,double[] q,String lx) {
		// Repaints first, so a polling caller sees the labels as the next paint writes them.
		s.repaint();
		return s.labX2.getText().equals(km(q[0])) && s.labY2.getText().equals(km(q[1])) && s.labZ2.getText().equals(km(q[2]))
				&& s.labX2h.getText().equals(lx);
	}

	@Test void startShowsMapsAndTanegashima() throws Exception {
		Satellite s=open();
		assertTrue(SwingUtilities.getWindowAncestor(s).isShowing());
		assertNotNull(s.imgJ);
		// The world map is the image selected at start.
		assertSame(s.imgW,s.img);
		assertEquals("種子島宇宙センター",s.city1);
		until(() -> s.labX1.getText().equals("-3588.766") && s.labY1.getText().equals("4152.739") && s.labZ1.getText().equals("3233.019"));
	}

	@SuppressWarnings("removal")
	@Test void appletStartReadsTheoryAndMapsFromItsHost() throws Exception {
		// Both bases point two folders above the working directory, where this test gives the
		// program its maps.
		URL base=new File("../..").getCanonicalFile().toURI().toURL();
		// Static, so it is set before construction and stays set for later tests in the same run.
		Satellite.appletMode=1;
		Satellite s=new Satellite();
		s.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return base; }
			public URL getCodeBase() { return base; }
			// Only theory has a value; every other parameter answers null.
			public String getParameter(String name) { return name.equals("theory") ? "No" : null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width,int height) {}
		});
		JFrame f=new JFrame();
		f.getContentPane().add(s);
		f.setSize(780,650);
		s.init();
		// init has already read the parameter before the frame is shown.
		assertEquals("No",Satellite.theory);
		f.setVisible(true);
		s.start();
		ready(s);
		assertNotNull(s.imgJ);
		assertSame(s.imgW,s.img);
		edt(() -> s.btnCal.doClick());
		until(() -> s.nb>2);
		// With theory "No", every qth point stays at zero after a launch.
		for(double[] q:s.qth) assertArrayEquals(new double[3],q);
	}

	@Test void placeListSetsPc() throws Exception {
		Satellite s=open();
		// Typed values must survive the place change.
		edt(() -> { s.tfV0.setText("8"); s.tfHigh.setText("300"); s.cbCity.setSelectedItem("Cape Town"); });
		// Cape Town is at 18°29′ east and 33°56′ south; q is that point on a 6370 km sphere.
		double t=Math.toRadians(18+29/60.0),f=-Math.toRadians(33+56/60.0);
		assertEquals(t,s.tc,1e-12);
		assertEquals(f,s.fc,1e-12);
		double[] q={6370*Math.cos(t)*Math.cos(f),6370*Math.sin(t)*Math.cos(f),6370*Math.sin(f)};
		until(() -> shows(s,q,"Pc :　 Xc"));
		assertEquals("8",s.tfV0.getText());
		assertEquals("300",s.tfHigh.getText());
	}

	@Test void mapHoverLeavesPcAndClickSetsIt() throws Exception {
		Satellite s=open();
		int x=s.w/3,y=s.h/3;
		// A hover must leave sc[0] at 0; only the press sets it and moves tc, fc to the pressed
		// pixel.
		mouse(s.p21,MouseEvent.MOUSE_MOVED,x,y,MouseEvent.NOBUTTON);
		assertEquals(0,s.sc[0]);
		mouse(s.p21,MouseEvent.MOUSE_PRESSED,x,y,MouseEvent.BUTTON1);
		assertTrue(s.sc[0]>0);
		int[] p=s.convAtoS1(s.tc,s.fc);
		assertEquals(x,p[0],1);
		assertEquals(y,p[1],1);
	}

	@Test void globeClickSetsPcOnItsVisibleSide() throws Exception {
		Satellite s=open();
		// A press rs/2 right of and rs/3 above the centre; qc must come out at length 6370 with a
		// positive vipd against ez, and convGtoS must map it back to the pixel within one.
		int x=s.w/2+s.rs/2,y=s.h/2-s.rs/3;
		mouse(s.p22,MouseEvent.MOUSE_PRESSED,x,y,MouseEvent.BUTTON1);
		assertTrue(s.sc[0]>0);
		assertEquals(6370,Math.sqrt(s.vipd(s.qc,s.qc)),1e-6);
		assertTrue(s.vipd(s.qc,s.ez)>0);
		int[] p=s.convGtoS(s.qc);
		assertEquals(x,p[0],1);
		assertEquals(y,p[1],1);
		double[] qc=s.qc.clone();
		// A press 2*rs right of the centre must leave qc as it was.
		mouse(s.p22,MouseEvent.MOUSE_PRESSED,s.w/2+2*s.rs,s.h/2,MouseEvent.BUTTON1);
		assertArrayEquals(qc,s.qc);
	}

	@Test void p1ButtonCopiesPcThenHasNothingToCopy() throws Exception {
		Satellite s=open();
		edt(() -> s.cbCity.setSelectedItem("ｹﾈﾃﾞｨｰ宇宙センター"));
		double[] qc=s.qc.clone();
		// The first press copies qc into q1, the combos and city1, and sets sc[0] back to 0, so a
		// second press has nothing new to copy.
		edt(() -> s.btnP1.doClick());
		assertEquals("ｹﾈﾃﾞｨｰ宇宙センター",s.city1);
		assertEquals("-80°30′0″28°30′0″",sel(s.cbLonD1,s.cbLonM1,s.cbLonS1,s.cbLatD1,s.cbLatM1,s.cbLatS1));
		assertArrayEquals(qc,s.q1,1e-9);
		assertEquals(0,s.sc[0]);
		until(() -> s.labX1.getText().equals(km(qc[0])) && s.labY1.getText().equals(km(qc[1])) && s.labZ1.getText().equals(km(qc[2])));
		double[] q1=s.q1.clone();
		edt(() -> s.btnP1.doClick());
		assertArrayEquals(q1,s.q1);
		assertEquals("ｹﾈﾃﾞｨｰ宇宙センター",s.city1);
	}

	@Test void p1CombosSubtractMinutesWestOfZero() throws Exception {
		Satellite s=open();
		// -80° with 30′ must give -80.5°, not -79.5°.
		edt(() -> { s.cbLonD1.setSelectedItem("-80°"); s.cbLonM1.setSelectedItem("30′"); s.cbLonS1.setSelectedItem("0″"); });
		assertEquals(-80.5,Math.toDegrees(s.t1),1e-9);
		assertArrayEquals(s.calcPos(s.t1,s.f1),s.q1);
	}

	@Test void launchFollowsKeplerAndTheConic() throws Exception {
		Satellite s=open();
		edt(() -> s.btnCal.doClick());
		until(() -> s.period>0);
		// 10 is the default launch speed; vis-viva gives 1/a = 2/r - v²/GM, and Kepler's period
		// 2π√(a³/GM) must match within 0.5%.
		double r=s.r,gm=s.GM,a=1/(2/r-10*10/gm);
		double kepler=2*Math.PI*Math.sqrt(a*a*a/gm);
		assertEquals(kepler,s.period,kepler*0.005);
		// The second press pauses the run, so the P2 labels and combos hold still for comparison
		// with the last qb point.
		edt(() -> s.btnCal.doClick());
		until(() -> shows(s,s.qag,"P2 :　 X2"));
		double[] ang=s.calcAng(s.qb[s.nb-1]);
		String[] lon=s.convAng(ang[0]),lat=s.convAng(ang[1]);
		assertEquals(lon[0]+"°"+lon[1]+"′"+lon[2]+"″"+lat[0]+"°"+lat[1]+"′"+lat[2]+"″",
				sel(s.cbLonD2,s.cbLonM2,s.cbLonS2,s.cbLatD2,s.cbLatM2,s.cbLatS2));
		// launched level, P1 is the perigee: the far focus lies 2ae beyond the centre, opposite P1
		double c=2*a*(1-r/a)/r;
		for(double[] q:s.qth) {
			double[] o={q[0]+c*s.q1[0],q[1]+c*s.q1[1],q[2]+c*s.q1[2]};
			assertEquals(2*a,Math.sqrt(s.vipd(q,q))+Math.sqrt(s.vipd(o,o)),2*a*1e-3);
		}
	}

	@Test void secondPressPausesAndThirdResumes() throws Exception {
		Satellite s=open();
		edt(() -> s.btnCal.doClick());
		until(() -> s.ntime>0);
		edt(() -> s.btnCal.doClick());
		// The button label changes while paused, and steady confirms ntime stops.
		assertEquals("リスタート",s.btnCal.getText());
		int paused=steady(() -> s.ntime);
		// Resuming applies the same clamp as a launch: a step of 0 becomes 1.
		edt(() -> { s.tfDelT.setText("0"); s.btnCal.doClick(); });
		assertEquals("一時停止",s.btnCal.getText());
		until(() -> s.ntime>paused);
		assertEquals(1,s.delta);
	}

	@Test void clearStopsTheRunAndRestoresTheInputs() throws Exception {
		Satellite s=open();
		edt(() -> s.btnCal.doClick());
		until(() -> s.ntime>0);
		assertFalse(s.tfAng1.isEnabled());
		Thread t=s.th;
		edt(() -> s.btnCalC.doClick());
		t.join(10000);
		assertFalse(t.isAlive());
		// Clearing must re-enable every input the run disabled.
		assertTrue(s.tfAng1.isEnabled() && s.tfAng2.isEnabled() && s.btnP1.isEnabled() && s.cbLatS1.isEnabled());
		assertEquals("発射（打上げ）",s.btnCal.getText());
		// The fields return to the default speed 10 and height 0.
		until(() -> s.tfV0.getText().equals("10.000") && s.tfHigh.getText().equals(".000"));
	}

	@Test void tooSlowLaunchCrashesAndStops() throws Exception {
		Satellite s=open();
		// At 3 the orbit meets the Earth; closing the crash dialog must end the run thread and set
		// runFlag to 0.
		edt(() -> { s.tfV0.setText("3"); s.btnCal.doClick(); });
		Thread t=s.th;
		JDialog d=dialog();
		assertEquals("地球に衝突（着地）しました",find(d,JOptionPane.class).get(0).getMessage());
		edt(() -> find(d,JButton.class).get(0).doClick());
		t.join(10000);
		assertFalse(t.isAlive());
		assertEquals(0,s.runFlag);
	}

	@Test void mapButtonsSwitchImageAndCalibration() throws Exception {
		Satellite s=open();
		edt(() -> s.rb1.doClick());
		assertSame(s.imgJ,s.img);
		int[] p=s.convAtoS1(Math.toRadians(130),Math.toRadians(30));
		// 130° east, 30° north is pixel (48,459) on a 466×486 map, scaled to w×h.
		assertArrayEquals(new int[] {48*s.w/466,459*s.h/486},p);
		edt(() -> s.rb2.doClick());
		assertSame(s.imgW,s.img);
		p=s.convAtoS1(Math.toRadians(-30),Math.toRadians(-70));
		// On the world map, 30° west, 70° south is pixel (2,260) of 388×302.
		assertEquals(2*s.w/388,p[0]);
		assertEquals(260*s.h/302,p[1],1);
	}

	/** Paints the globe panel and counts the pixels in the world map's colour. */
	static int texture(Satellite s) throws Exception {
		BufferedImage b=new BufferedImage(s.w,s.h,BufferedImage.TYPE_INT_RGB);
		edt(() -> s.p22.paint(b.getGraphics()));
		// The colour at the centre of the world image stands for the map; counting such pixels
		// shows how much texture the globe paints.
		int map=((BufferedImage) s.imgW).getRGB(s.pgw/2,s.pgh/2),n=0;
		for(int y=0;y<s.h;++y) for(int x=0;x<s.w;++x) if(b.getRGB(x,y)==map) ++n;
		return n;
	}
	@Test void mappingCheckboxDropsAndRebuildsTheTexture() throws Exception {
		Satellite s=open();
		until(() -> { try { return texture(s)>s.rs*s.rs; } catch(Exception e) { throw new AssertionError(e); } });
		edt(() -> s.chk1.doClick());
		// Unchecking leaves none; checking again must build a new imgWm.
		assertEquals(0,texture(s));
		Image before=s.imgWm;
		edt(() -> s.chk1.doClick());
		assertNotSame(before,s.imgWm);
		until(() -> { try { return texture(s)>s.rs*s.rs; } catch(Exception e) { throw new AssertionError(e); } });
	}

	@Test void viewTurnsByWheelAndStripAndResets() throws Exception {
		Satellite s=open();
		wheel(s.p22,s.w/2,s.h/2,1);
		// Each notch turns by 5°: the view starts at alpha 100, beta 35.
		assertEquals(105,s.alpha);
		edt(() -> s.chk2.doClick());
		wheel(s.p22,s.w/2,s.h/2,-1);
		assertEquals(30,s.beta);
		wheel(s.p22,s.w/2,s.h/2,40);
		// Beta stops at 90 however far the wheel turns, and alpha stays put.
		assertEquals(90,s.beta);
		assertEquals(105,s.alpha);
		int top=s.h/40;
		mouse(s.p22,MouseEvent.MOUSE_PRESSED,s.w/8,top,MouseEvent.BUTTON3);
		mouse(s.p22,MouseEvent.MOUSE_PRESSED,s.w*3/8,top,MouseEvent.BUTTON1);
		mouse(s.p22,MouseEvent.MOUSE_PRESSED,s.w*5/8,top,MouseEvent.BUTTON1);
		// Three presses along the top strip leave alpha 110, beta 85 and slp 1.
		assertArrayEquals(new int[] {110,85,1},new int[] {s.alpha,s.beta,s.slp});
		s.ntime=3725; s.hour=1; s.minu=2; s.seco=5;
		mouse(s.p22,MouseEvent.MOUSE_PRESSED,s.w*5/8,top*3,MouseEvent.BUTTON1);
		// A press lower down restores the starting view and zeroes the time counters.
		assertArrayEquals(new int[] {100,35,0,0,0,0,0},new int[] {s.alpha,s.beta,s.slp,s.ntime,s.hour,s.minu,s.seco});
	}

	@Test void mapWheelZoomsByTenPercentNotBelowHundred() throws Exception {
		Satellite s=open();
		wheel(s.p21,s.w/2,s.h/2,2);
		// Each notch zooms 10%: two give 120, and five back would give 70 but stop at 100.
		assertEquals(120,s.zm);
		wheel(s.p21,s.w/2,s.h/2,-5);
		assertEquals(100,s.zm);
	}

	@Test void optionsToggleModesAndStepModeRunsOneStepAPress() throws Exception {
		Satellite s=open();
		// Each answer toggles or sets one option; cancelling changes none.
		option(s,"t");
		assertEquals("No",Satellite.theory);
		option(s,"0");
		assertEquals(0,s.rungeMode);
		option(s,"s");
		assertEquals(1,s.stepMode);
		option(s,null);
		assertEquals("No",Satellite.theory);
		assertArrayEquals(new int[] {0,1},new int[] {s.rungeMode,s.stepMode});
		edt(() -> s.btnCal.doClick());
		until(() -> s.runFlag==2);
		// In step mode one press runs a single step and waits with runFlag 2.
		assertEquals(1,steady(() -> s.ntime));
		edt(() -> s.btnCal.doClick());
		until(() -> s.ntime==2);
		assertEquals(2,steady(() -> s.ntime));
		// switched to Runge-Kutta 3, from mode 0 and then from Euler, it goes on from where it is
		s.rungeMode=3;
		for(int n=3;n<6;++n) {
			if(n==4) edt(() -> s.rbEuler.doClick());
			if(n==5) edt(() -> s.rbRunge.doClick());
			double x=s.qa[0];
			// Copied because the lambda needs an effectively final value.
			int end=n;
			edt(() -> s.btnCal.doClick());
			until(() -> s.ntime==end && s.runFlag==2);
			// Each step must move qa[0] more than 5, showing the run goes on from its current
			// state.
			assertTrue(s.qa[0]>x+5,"step "+n+" went from "+x+" to "+s.qa[0]);
		}
	}
}
