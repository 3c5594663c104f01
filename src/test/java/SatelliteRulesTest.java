/*
 * Checks the program's numeric rules, on a bare instance or on a window started by
 * SatelliteTest.open: the split of an angle into degree, minute and second strings, the round
 * trips between angles and positions and between angles and map pixels, each integrator's drift on
 * a circular orbit, and the clamping of the time step.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The rules that the program's uses rest on: angle formats, coordinate conversions and the integrators. */
class SatelliteRulesTest {
	/**
	 * Borrows SatelliteTest's cleanup; its list of started programs is static, so it also holds
	 * the windows this class opened.
	 */
	@AfterEach void clearAndClose() throws Exception { new SatelliteTest().clearAndClose(); }

	@Test void convAngCarriesSecondsAndMinutesAndSignsTheDegrees() {
		Satellite s=new Satellite();
		// 29.99999° rounds to 30°0′0″, so rounded seconds carry into minutes and then degrees;
		// -0.5° keeps its sign on the degree string as -0, while -1e-9 rad comes back unsigned.
		assertArrayEquals(new String[] {"30","0","0"},s.convAng(Math.toRadians(29.99999)));
		assertArrayEquals(new String[] {"-0","30","0"},s.convAng(Math.toRadians(-0.5)));
		assertArrayEquals(new String[] {"0","0","0"},s.convAng(-1e-9));
	}

	@Test void calcAngInvertsCalcPosNearThePolesToo() {
		Satellite s=new Satellite();
		// Latitude 1.5 rad, about 86°, checks the inverse close to a pole.
		for(double[] tf:new double[][] {{2.5,0.3},{-1.0,-1.2},{0.4,1.5}})
			assertArrayEquals(tf,s.calcAng(s.calcPos(tf[0],tf[1])),1e-9);
	}

	@Test void convS1toAInvertsConvAtoS1OnBothMapsAndZoomed() throws Exception {
		Satellite s=SatelliteTest.open();
		for(javax.swing.JRadioButton map:new javax.swing.JRadioButton[] {s.rb1,s.rb2}) {
			SatelliteTest.edt(() -> map.doClick());
			for(int zoom=0;zoom<2;++zoom) {
				// A 5×5 grid starting a tenth of the way in; each pixel must return within one.
				for(int x=s.w/10;x<s.w;x+=s.w/5) for(int y=s.h/10;y<s.h;y+=s.h/5) {
					double[] a=s.convS1toA(new int[] {x,y});
					int[] p=s.convAtoS1(a[0],a[1]);
					assertEquals(x,p[0],1,"x at "+x+","+y+" zm "+s.zm);
					assertEquals(y,p[1],1,"y at "+x+","+y+" zm "+s.zm);
				}
				// Five notches zoom in, so the second pass checks the inverse at a larger zm.
				SatelliteTest.wheel(s.p21,s.w/2,s.h/2,5);
			}
		}
	}

	/** Launches level at the circular speed and follows the radius over one period. */
	@ParameterizedTest(name="rungeMode {0} (-1: Euler)")
	@CsvSource({"-1,10","0,1e-6","1,10","2,50","3,1e-6"})
	void integratorKeepsACircularOrbit(int mode,double tolerance) throws Exception {
		Satellite s=SatelliteTest.open();
		if(mode<0) SatelliteTest.edt(() -> s.rbEuler.doClick());
		else s.rungeMode=mode;
		// sqrt(GM/r) is the circular speed at radius r, so high should stay near zero.
		SatelliteTest.edt(() -> { s.tfV0.setText(""+Math.sqrt(s.GM/s.r)); s.btnCal.doClick(); });
		double[] worst={0};
		// Keeps the largest |high| until period is set after one orbit.
		SatelliteTest.until(() -> { worst[0]=Math.max(worst[0],Math.abs(s.high)); return s.period>0; });
		assertTrue(worst[0]<tolerance,"radius off by "+worst[0]+" km");
	}

	@Test void timeStepIsHeldWithinOneToHundred() throws Exception {
		// Each pair is the typed step and the step expected after clamping: 0 is raised to 1 and
		// 500 lowered to 100.
		for(int[] given:new int[][] {{0,1},{500,100}}) {
			Satellite s=SatelliteTest.open();
			SatelliteTest.edt(() -> { s.tfDelT.setText(""+given[0]); s.btnCal.doClick(); });
			SatelliteTest.until(() -> s.ntime>=2*given[1]);
			assertEquals(given[1],s.delta);
			// ntime grows in whole steps of delta, so it stays a multiple of it.
			assertEquals(0,s.ntime%given[1]);
		}
	}
}
