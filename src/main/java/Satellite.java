/*
 * Simulates launching a satellite from a point on a spherical Earth and shows it on a 2D map panel
 * and on a rotatable 3D globe panel. The launch site comes from degree/minute/second combo boxes,
 * a city list or a click on either map. launch() builds the orbit-plane frame with setSatC,
 * optionally draws the theoretical conic with calcTheory, then starts run() on a thread. run()
 * integrates the motion in the orbit plane's x-z coordinates, maps each state to Earth coordinates
 * and stores a track in qb for the paint methods. Positions pass from longitude/latitude through
 * calcPos to Earth Cartesian kilometres, then either to globe pixels through the view vectors ex,
 * ey, ez from setSC2, or to map pixels through convAtoS1. Nothing happens on the panels until the
 * first applet paint runs setInit, which sets startFlag and loads the map images.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * Runs either inside an applet host or as the content of a JFrame built by main; as a Runnable it
 * is also the body of the simulation thread.
 */
public class Satellite extends JApplet  implements Runnable {
    
  // constant values
  static String version="[Ver 1.3]";
  /**
   * 1 means applet: the "theory" parameter is read and the map images load by URL from the
   * document base. main sets 0, so the images load from files instead.
   */
  static int appletMode=1;
  /**
   * "No" makes calcTheory and paintP22Sat_th return at once. The key shows the orange legend only
   * for "Yes". The option dialog in setPc swaps the two values.
   */
  static String theory="Yes";
  /**
   * The same object, used as the thread target and as the parent of message dialogs.
   */
  Satellite pf=this;
  /**
   * The simulation thread. run() keeps stepping only while this field still refers to the running
   * thread, so setting it to null in launch(0) retires that thread.
   */
  Thread th;
  // common flags
  int startFlag=0,calcFlag=0,runFlag=0,stepMode=0,rungeMode=3;
  // components
  JPanel p1=new JPanel(),p11=new JPanel();
  JLabel labP1  =new JLabel("打上げ地点（P1)：",JLabel.CENTER);
  JLabel labP2  =new JLabel("現在位置（P2)：",JLabel.CENTER);
  JPanel p12=new JPanel();
  JLabel labLon1=new JLabel("経度（θ）",JLabel.CENTER), labLat1=new JLabel("緯度（φ）",JLabel.CENTER);
  JLabel labLon2=new JLabel("経度（θ）",JLabel.CENTER), labLat2=new JLabel("緯度（φ）",JLabel.CENTER);
  JPanel p13=new JPanel();
  JComboBox cbLonD1=new JComboBox(),cbLonM1=new JComboBox(),cbLonS1=new JComboBox();
  JComboBox cbLatD1=new JComboBox(),cbLatM1=new JComboBox(),cbLatS1=new JComboBox();
  JComboBox cbLonD2=new JComboBox(),cbLonM2=new JComboBox(),cbLonS2=new JComboBox();
  JComboBox cbLatD2=new JComboBox(),cbLatM2=new JComboBox(),cbLatS2=new JComboBox();
  JPanel p14=new JPanel();
  JLabel labAng1h=new JLabel("打上げ方位 ang1",JLabel.CENTER);
  JLabel labAng2h=new JLabel("打上げ角度 ang2",JLabel.CENTER);
  JLabel labV0h=new JLabel("打上げ速度 V0",JLabel.CENTER);
  JLabel labDelTh=new JLabel("計算時間刻み ⊿ｔ",JLabel.CENTER);
  JLabel labHighh=new JLabel("高度 (km)",JLabel.CENTER);
  JRadioButton rbEuler =new JRadioButton("Euler法");
  JPanel p15 =new JPanel();
  JTextField tfAng1 =new JTextField("30");
  JTextField tfAng2 =new JTextField("0");
  JTextField tfV0  =new JTextField("10");
  JTextField tfDelT=new JTextField("1");
  JTextField tfHigh=new JTextField("0");
  JRadioButton rbRunge=new JRadioButton("Runge-Kutta法",true);
  JPanel p16=new JPanel(),p16s=new JPanel();
  JButton btnP1 =new JButton("地図上の点 Pc を 発射地点 P1 に設定");
  JButton btnCal=new JButton("発射（打上げ）");
  JButton btnCalC=new JButton("クリア（中止）");
  JPanel p17=new JPanel();
  JRadioButton rb1=new JRadioButton("日本地図");
  JRadioButton rb2=new JRadioButton("世界地図",true);
  JComboBox cbCity=new JComboBox();
  JCheckBox chk1=new JCheckBox("地図mapping",true);
  JCheckBox chk2=new JCheckBox("俯角(β)変更");
  JPanel p2=new JPanel(),p21,p22;
  JPanel p3=new JPanel();
  JLabel labX1h=new JLabel("P1 :　 X1",JLabel.CENTER),  labY1h=new JLabel("Y1",JLabel.CENTER), labZ1h=new JLabel("Z1",JLabel.CENTER);
  JLabel labX2h=new JLabel("P2 :　 X2",JLabel.CENTER),  labY2h=new JLabel("Y2",JLabel.CENTER), labZ2h=new JLabel("Z2",JLabel.CENTER);
  JLabel labX1 =new JLabel("",JLabel.CENTER),labY1 =new JLabel("",JLabel.CENTER),labZ1 =new JLabel("",JLabel.CENTER);
  JLabel labX2 =new JLabel("",JLabel.CENTER),labY2 =new JLabel("",JLabel.CENTER),labZ2 =new JLabel("",JLabel.CENTER);
  // basic parameters
  double r=6370.0,ra;	//地球の半径(km)		
  /**
   * GG is in km³/(kg·s²), so GM ≈ 3.986e5 km³/s², which matches positions in km and speeds in
   * km/s.
   */
  double GG=6.67259e-20,MM=5.9742e24,GM=GG*MM; // 万有引力定数、地球の質量
  /**
   * Chooses the projection in convAtoS1/convS1toA: 1 is the Mercator world map, any other value is
   * the linear Japan map.
   */
  int mapN=1;	//map select 0:日本, 1:世界

  /**
   * The image is calibrated so that these degree ranges fall on the corner pixels m1..m4; mapJapan
   * and mapWorld overwrite them.
   */
  int lon1=130, lon2=145; 	//地図に表示した経度の範囲
  int lat1= 30, lat2= 45;	//地図に表示した緯度の範囲
  /**
   * Margin in degrees that paintP21 adds around the map range when it decides whether the launch
   * point or Pc is drawn.
   */
  int ddeg=2;
  //画像表示:子画面関係パラメータ
  int w,h,rs;  	//子画面サイズ、地球儀の半径
  //img:原画　pgw,pgh: 原画サイズ
  
  Image img=null, imgJ=null,imgW=null,imgWm=null;
  /**
   * Pixel size of the loaded image; the corner pixels below are in image pixels and are scaled by
   * w/pgw and h/pgh before use.
   */
  int pgw,pgh;
  /**
   * zm is the zoom in percent. zmx,zmy is the panel pixel of zmLon/zmLat, which stays fixed while
   * zooming: a pixel p goes to zmx+(p-zmx)*zm/100.
   */
  int zm=100,zmx,zmy,zmLon=133,zmLat=34;	//ズーム情報
  
  //地図の表示範囲の四隅の座標
  int m1x=48, m1y= 459;
  /**
   * m1 is lower-left (lon1,lat1), m2 lower-right (lon2,lat1), m3 upper-right (lon2,lat2), m4
   * upper-left (lon1,lat2), all in image pixels.
   */
  int m2x=418,m2y= 459;
  int m3x=380,m3y= 27;
  int m4x=60, m4y= 27;
  //目標地点の名前
  String city1="",city2="",cityc="";
  // 座標計算関係
  double t1,t2,tc,f1,f2,fc;	//θ，φ
  /**
   * q1 is the launch point P1, q2 the current position P2 and qc the picked point Pc, each in
   * Earth Cartesian km.
   */
  double[] q1=new double[3],q2=new double[3],qc=new double[3]; 	//座標値
  /**
   * Globe-panel pixels of the same points. sc[0] > 0 is used as the sign that a Pc has been
   * picked; setP resets sc to zero.
   */
  int[] s1=new int[2],s2=new int[2],sc=new int[2];		//画面座標の値
  // Global座標系→画像座標系へ変換する変数の配列
  int alpha=100,beta=35;
  /**
   * View basis from setSC2: ex and ey are screen right and up, ez points toward the viewer, so
   * vipd(q,ez) > 0 means q is on the visible hemisphere.
   */
  double[] ex=new double[3],ey=new double[3],ez=new double[3];
  // 地球との相対的な変換用
  double[] bx=new double[3],by=new double[3],bz=new double[3];
  // 発射地点に依存する値から計算される変換用
  double[] ax=new double[3],ay=new double[3],az=new double[3];

  // 衛星の軌跡データ
  final int NB=30000;
  /**
   * Number of stored track points in qb; run() stops adding once it reaches NB.
   */
  int nb=0;
  /**
   * qth holds the theoretical orbit at 361 one-degree steps, so that index 360 closes the curve.
   */
  double[][] qb=new double[NB][3],qth=new double[361][3];
  // 人工衛星の位置　		
  double[] qa=new double[3],qag=new double[3];
  /**
   * qa1 is the satellite's pixel on the 2D map, qa2 its pixel on the globe panel; run() updates
   * both on every step.
   */
  int[] qa1=new int[2],qa2=new int[2];
  //人工衛星の緯度経度
  double ua,va,ea;
  /**
   * Pixel radius of the satellite dot, also passed as the outward screen offset in convGtoS(q,hs).
   */
  int rsa=5;
  //人工衛星の打ち上げ方位、打ち上げ角度
  double ang1=0,ang2=0;
  //人工衛星のスタート時のパラメータ
  double v0=10.0,vrun;
  /**
   * 1 when the satellite lies behind the globe. The background pass of paintP22Sat sets it, and
   * the front pass reads it, so the dot is drawn once, before or after the globe.
   */
  int bak;
  //スタートからの時間
  int hour=0,minu=0,seco=0,slp=0,ntime=0,ntime0=0,delta=1;
  //軌道の高さ、周期
  double high;
  /**
   * Length in seconds of the last full orbit, as measured in run() by interpolated crossings.
   */
  int period;//周期
  Color[] cc={Color.RED,Color.GREEN,Color.BLUE,Color.MAGENTA,Color.ORANGE,Color.BLACK};
  /**
   * Rows are name, longitude degrees, longitude minutes, latitude degrees, latitude minutes; a
   * negative degree means west or south, and setPc then subtracts the minutes (-80,30 gives
   * -80.5°). Row 0 is a placeholder, and the last row opens the option dialog.
   */
  String[][] cityData={
		  {"（地名）","","","",""},
		  {"種子島宇宙センター","130","50","30","30"},
		  {"ｹﾈﾃﾞｨｰ宇宙センター","-80","30","28","30"},
		  {"酒泉衛星発射センター","103","00","38","00"},
		  {"ﾊﾞｲｺﾇｰﾙ宇宙基地","63","24","45","36"},
		  {"東倉里（ﾄﾝﾁｬﾝﾘ）","124","42","39","40"},

		  {"Anchorage"	,"-150",   "1","61","10"	},
		  {"Bagdad"		,"44","24","33","20" 	},
		  {"Bangkok"	,"100","30","13","44" 	},
		  {"Beijing"	,"116","23","39","54"	},
		  {"Berlin"		,"13","18","52","27" 	},
		  {"Bucharest"	,"26","6","44","25" 	},
		  {"Cairo"		,"31","20","29","52" 	},
		  {"Cape Town"	,"18","29","-33","56"	},
		  {"Copenhagen"	,"12","33","55","41" 	},
		  {"Djakarta"	,"106","50","-6","11"	},
		  {"Fukuoka"	,"130","27","33","35"	},
		  {"Hiroshima"	,"132","25","34","27"	},
		  {"Istanbul"	,"28","50","40","58"	},
		  {"Lisbon"		,"-9","8","38","43"	},
		  {"London"		,"0","0","51","29" 	},
		  {"Los Angeles","-118","24","33","56"	},
		  {"Madrid"		,"-3","41","40","25" 	},
		  {"Mexico City","-99","12","19","24"	},
		  {"Montreal"	,"-73","45","45","28" },
		  {"Moscow"		,"37","40","55","46" 	},
		  {"Nairobi"	,"36","48","-1","16"	}, 
		  {"New Delhi"	,"77","12","28","35" 	},
		  {"New York"	,"-73","58","40","47" },
		  {"Oslo"		,"10","44","59","56" 	},
		  {"Ottawa"		,"-75","40","45","19"	},
		  {"Paris"		,"2","29","48","29" 	},
		  {"Rome"		,"12","36","41","48" 	},
		  {"San Francisco"	,"-122","23","37","37"	},
		  {"Santiago"	,"-70","42","-33","27"},
		  {"Sao Paulo"	,"-46","38","-23","33"},
		  {"Sapporo"	,"141","21","43","4"  },
		  {"Seattle"	,"-122","28","47","27"},
		  {"Seoul"		,"126","58","37","34"	},
		  {"Shanghai"	,"121","26","31","12"	},
		  {"Stockholm"	,"18","4","59","21"	},
		  {"Sydney"		,"151","12","-33","52"},
		  {"Tehran"		,"51","25","35","41"  },
		  {"Tokyo"		,"139","46","35","41"	},
		  {"Vancouver"	,"-123","10","49","11"},
		  {"Warsaw"		,"21","2","52","13" 	},
		  {"Washington"	,"-77","2","38","51" 	},
		  {"Wellington"	,"174","46","-41","17"},
		  {"Zurich"		,"8","33","47","23"   },
		  {"option param.","135","0","0","0" }
  };
  // main program
  public static void main(String[] args) {
	// The frame path never gets applet parameters, so theory comes from the first command-line
	// argument, if any.
	appletMode=0;
	if(args.length>0) theory=args[0];
	JFrame frame=new JFrame("iEarth Satellite: 人工衛星の打上げsimulation program　"+version);
	// This constructor calls init itself, because no applet host will.
	frame.getContentPane().add(new Satellite("Win"));
	frame.setSize(780,650);
	frame.setVisible(true);
	frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
  }
  /**
   * Constructor for an applet host, which calls init on its own.
   */
  public Satellite() {
  }
  /**
   * Runs init directly for the frame path; the argument is not used.
   */
  public Satellite(String str) {
	init();
  }
  /**
   * Builds the control grid p1, the two map panels and the coordinate grid p3, then wires the
   * listeners. Images and initial positions are not set here; setInit does that on the first
   * paint.
   */
  public void init() {
    Container con=getContentPane();
	con.setLayout(new BorderLayout());
	Border border =BorderFactory.createLineBorder(Color.GREEN,1);
	Border border0=BorderFactory.createLineBorder(Color.ORANGE,2);
	//
	if(appletMode==1) theory=getParameter("theory");
	// p1 : components for control
	p1.setLayout(new GridLayout(7,1));
	p11.setLayout(new GridLayout(1,2));
	p11.add(labP1);setBF0(labP1);p11.add(labP2);setBF1(labP2);
	p1.add(p11);
	p12.setLayout(new GridLayout(1,4));
	p12.add(labLon1);setBF0(labLon1);p12.add(labLat1);setBF0(labLat1);
	p12.add(labLon2);setBF1(labLon2);p12.add(labLat2);setBF1(labLat2);
	p1.add(p12);
	p13.setLayout(new GridLayout(1,12));
	p13.add(cbLonD1);cbLonD1.setBorder(border);
	p13.add(cbLonM1);cbLonM1.setBorder(border);
	p13.add(cbLonS1);cbLonS1.setBorder(border);
	p13.add(cbLatD1);cbLatD1.setBorder(border);
	p13.add(cbLatM1);cbLatM1.setBorder(border);
	p13.add(cbLatS1);cbLatS1.setBorder(border);
	p13.add(cbLonD2);cbLonD2.setBorder(border);
	p13.add(cbLonM2);cbLonM2.setBorder(border);
	p13.add(cbLonS2);cbLonS2.setBorder(border);
	p13.add(cbLatD2);cbLatD2.setBorder(border);
	p13.add(cbLatM2);cbLatM2.setBorder(border);
	p13.add(cbLatS2);cbLatS2.setBorder(border);
	p1.add(p13);
	p14.setLayout(new GridLayout(1,6));
	ButtonGroup bg14 = new ButtonGroup();
	p14.add(labAng1h);setBF0(labAng1h);
	p14.add(labAng2h);setBF0(labAng2h);
	p14.add(labV0h);setBF0(labV0h);
	p14.add(labDelTh);setBF1(labDelTh);
	p14.add(labHighh);setBF1(labHighh);
	p14.add(rbEuler);bg14.add(rbEuler);rbEuler.setBackground(new Color(0xccffcc));
	p1.add(p14);
	p15.setLayout(new GridLayout(1,6));
	p15.add(tfAng1);tfAng1.setHorizontalAlignment(JTextField.CENTER);
	p15.add(tfAng2);tfAng2.setHorizontalAlignment(JTextField.CENTER);
	p15.add(tfV0);tfV0.setHorizontalAlignment(JTextField.CENTER);
	p15.add(tfDelT);tfDelT.setHorizontalAlignment(JTextField.CENTER);
	p15.add(tfHigh);tfHigh.setHorizontalAlignment(JTextField.CENTER);
	p15.add(rbRunge);bg14.add(rbRunge);rbRunge.setBackground(new Color(0xccffcc));
	p1.add(p15);
	p16.setLayout(new GridLayout(1,2));
	p16.add(btnP1);btnP1.setForeground(Color.RED);
	p16s.setLayout(new GridLayout(1,2));
	p16s.add(btnCal);btnCal.setBackground(Color.GREEN);
	p16s.add(btnCalC);btnCalC.setBackground(Color.GREEN);
	p16.add(p16s);
	p1.add(p16);
	p17.setLayout(new GridLayout(1,6));
	ButtonGroup bg17 = new ButtonGroup();
	p17.add(rb1);bg17.add(rb1);rb1.setBackground(new Color(0xccffcc));
	p17.add(rb2);bg17.add(rb2);rb2.setBackground(new Color(0xccffcc));
	p17.add(new JLabel());
	p17.add(cbCity);cbCity.setBorder(border);
	p17.add(chk1);chk1.setBackground(new Color(0xffcccc));
	p17.add(chk2);chk2.setBackground(new Color(0xffcccc));
	p1.add(p17);
	con.add(p1,BorderLayout.NORTH);
    // p21: 2D map
    p2.setLayout(new GridLayout(1,2));
	// The 2D map panel stores its size in the shared fields w and h. Both panels are equal cells
	// of a GridLayout(1,2), so these values also serve the globe panel.
	p21=new JPanel(){
		public void paint(Graphics g){
			super.paint(g);
			//
			int w0=w,h0=h;
			w=getWidth();
			h=getHeight();
			// On a size change the globe positions and texture are recomputed for the new w,h
			// before drawing.
			if(w!=w0||h!=h0) resizeP2();
			paintP21(g);
		}
	};
	p21.addMouseListener(new MouseAdapter() {
		public void mousePressed(MouseEvent e){
			mouseP21(e,1);
		}
	});
	p21.addMouseMotionListener(new MouseMotionAdapter() {
		public void mouseMoved(MouseEvent e) {
			mouseP21(e,0);
		}
	});
	p21.addMouseWheelListener(new MouseWheelListener() {
		public void mouseWheelMoved(MouseWheelEvent e) {
			// Each wheel notch changes the zoom by 10 percent; setSC1 then raises anything below
			// 100 back to 100.
			zm+=e.getWheelRotation()*10;
			setSC1();
			repaint();
		}
	});
	p21.setBorder(border0);
	p2.add(p21);
	// p22: 3D map
	p22=new JPanel(){
		public void paint(Graphics g){
			super.paint(g);
			// Once started, only the 2D panel updates w and h.
			if(startFlag==0) {
				w=getWidth();
				h=getHeight();
			}
			paintP22(g);
		};
	};
	p22.addMouseListener(new MouseAdapter() {
		public void mousePressed(MouseEvent e) {
			mouseP22(e,1);
		};
	});
	p22.addMouseMotionListener(new MouseMotionAdapter() {
		public void mouseMoved(MouseEvent e) {
			mouseP22(e,0);
		};
	});
	p22.addMouseWheelListener(new MouseWheelListener() {
		public void mouseWheelMoved(MouseWheelEvent e) 
		{
			mouseP22w(e);
		}
	});
	p22.setBorder(border0);
	p2.add(p22);
	con.add(p2,BorderLayout.CENTER);
	/*座標表示パネル*/
	//・・・・・・・・・・・・・・・・・・・・・・・・・・・・・・・
	p3.setLayout(new GridLayout(2,6));
	p3.add(labX1h);setBF0(labX1h);p3.add(labY1h);setBF0(labY1h);p3.add(labZ1h);setBF0(labZ1h);
	p3.add(labX2h);setBF1(labX2h);p3.add(labY2h);setBF1(labY2h);p3.add(labZ2h);setBF1(labZ2h);
	p3.add(labX1);setBF2(labX1);p3.add(labY1);setBF2(labY1);p3.add(labZ1);setBF2(labZ1);
	p3.add(labX2);setBF2(labX2);p3.add(labY2);setBF2(labY2);p3.add(labZ2);setBF2(labZ2);
	con.add(p3,BorderLayout.SOUTH);
	// action listener for button,select,textbox
	ActionListener al=new ActionListener() {
		public void actionPerformed(ActionEvent e){
			Object obj=e.getSource();
			// One listener serves all buttons and toggles; each branch is chosen by the event
			// source, and every action ends in a repaint.
			if(obj==btnP1) setP(1);
			else if(obj==btnCal) launch(1);
			else if(obj==btnCalC) launch(0);
			else if(obj==rb1) { mapN=0;mapJapan();}
			else if(obj==rb2) { mapN=1;mapWorld();}
			else if(obj==chk1) mapping();
			repaint();
		}
	};
	btnP1.addActionListener(al);
	btnCal.addActionListener(al);
	btnCalC.addActionListener(al);
	rb1.addActionListener(al);
	rb2.addActionListener(al);
	chk1.addActionListener(al);
	ItemListener iLw = new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
			// A combo box change fires a DESELECTED event and then a SELECTED one; ignoring the
			// first means each change is handled once.
			if(e.getStateChange() == ItemEvent.DESELECTED) return;
			// Only the P1 combo boxes and the city list have this listener, so run() can set the
			// P2 boxes without calling getPos2.
			if(e.getSource()==cbCity) setPc();
			else getPos2();
			repaint();
		}
	};
	cbLonD1.addItemListener(iLw);
	cbLonM1.addItemListener(iLw);
	cbLonS1.addItemListener(iLw);
	cbLatD1.addItemListener(iLw);
	cbLatM1.addItemListener(iLw);
	cbLatS1.addItemListener(iLw);
	cbCity.addItemListener(iLw);
	// end of control panel
	setComboBoxItem();
	setToolTip();
	repaint();
  }
  /*==直交座標＞＞経度緯度(theta,phi)へ変換========*/
  public double[] calcAng(double[] q0) {
	//
	double[] q=new double[2];
	// Near the poles (|z/r| > 0.9) the latitude comes from acos of the horizontal fraction, with
	// the sign of z. There asin's slope is steep and acos is better conditioned.
	double rr=Math.sqrt(q0[0]*q0[0]+q0[1]*q0[1]+q0[2]*q0[2]);
	//
	if(q0[2]/rr < -0.9) {
		q[1]= -Math.acos(Math.sqrt(rr*rr-q0[2]*q0[2])/rr);
	} else if(q0[2]/rr > 0.9) {
		q[1]= Math.acos(Math.sqrt(rr*rr-q0[2]*q0[2])/rr);
	} else     {q[1]= Math.asin(q0[2]/rr);} /* φ座標を算出*/
	// atan2 gives longitude in (-π, π], the same range convS1toA produces.
	q[0]= Math.atan2(q0[1],q0[0]); 	/* θ座標を算出*/
	return q;
  }
  /*==直交座標計算 (Global Mapping) ====*/
  public double[] calcPos(double t,double f) {
	// Point on the sphere of radius r for longitude t and latitude f in radians, e.g. (0,0) gives
	// (r,0,0) and f = π/2 gives (0,0,r).
	double[] q=new double[3];
	//
	q[0]=r*Math.cos(t)*Math.cos(f);
	q[1]=r*Math.sin(t)*Math.cos(f);
	q[2]=r*Math.sin(f);
	return q;
  }
  /*==理論値の計算====*/
  public void calcTheory() {
	  // Builds the Keplerian conic in the orbit frame. For a horizontal launch, ru0 = d²v0²/GM is
	  // the semi-latus rectum and e0 = ru0/d − 1. With d = 6370 and v0 = 10: ru0 ≈ 10180 km and e0
	  // ≈ 0.598. With v0 = √(GM/d) ≈ 7.91 km/s, e0 = 0, a circle.
	  if(theory.equals("No")) return;
	  double d=r+high;
	  double ru0,e0,phi0;
	  ru0=d*d*v0*v0/GG/MM;
	  e0=ru0/d-1.0;
	  phi0=0;
	  // For a tilted launch the angular momentum scales by cos(ang2), so ru0 scales by cos². phi0
	  // then shifts the periapsis, and e0 is recomputed so that the curve still passes through r =
	  // d at angle 0.
	  if(!(ang2==0|e0==0)) {
		  double dd;
		  dd=ang2*Math.PI/180.0;
		  ru0=ru0*Math.cos(dd)*Math.cos(dd);
		  phi0=Math.atan(ru0/(ru0-d)*Math.tan(dd));
		  e0=(ru0-d)/d/Math.cos(phi0);
	  }
	  // The orbit lies in the frame's x-z plane, so y stays 0. qa is borrowed here as scratch
	  // space; run() resets it before it integrates.
	  qa[1]=0;
	  for(int i=0;i<=360;++i) {
		  double dd;
		  dd=i*Math.PI/180.0;
		  // r = p/(1+e·cos(θ+phi0)); with ang2 = 0, i = 0 gives ru0/(1+ru0/d−1) = d, the launch
		  // radius.
		  ra=ru0/(1+e0*Math.cos(dd+phi0));
		  // Angle 0 lies on the frame's +z axis, which setSatC makes the launch site's vertical,
		  // and the angle grows toward +x, the launch heading.
		  qa[0]=ra*Math.sin(dd);
		  qa[2]=ra*Math.cos(dd);
		  qth[i]=convAtoG(qa);
	  }
  }
  /*== 軌道直交座標 >>地球直交座標へ変換===========*/
  public double[] convAtoG(double[] a){
	double[] q=new double[3];
	//
	q[0]=ax[0]*a[0]+ay[0]*a[1]+az[0]*a[2];
	q[1]=ax[1]*a[0]+ay[1]*a[1]+az[1]*a[2];
	q[2]=ax[2]*a[0]+ay[2]*a[1]+az[2]*a[2];
	return q;
  }
  /*== 地球直交座標 >>軌道直交座標へ変換===========*/
  public double[] convGtoA(double[] q){
	double[] a=new double[3];
	//
	a[0]=vipd(ax,q);a[1]=vipd(ay,q);a[2]=vipd(az,q);
	return a;
  }
  /*== ラジアン＞＞＞度分秒形式===========================*/
  public String[] convAng(double t){
	// Converts radians to rounded degrees, minutes and seconds of the absolute value, carrying 60s
	// upward: 10.99999° gives 59′ 59.96″, which rounds to 60″, then 60′, so the result is 11, 0,
	// 0.
	int[] hds =new int[3];
	String[] atds=new String[3];
	double tt=t;
	//
	t=Math.abs(t)*180.0/Math.PI;
	hds[0]=(int) t;
	t=(t-hds[0])*60;
	hds[1]=(int) t;
	t=((t-hds[1])*60);
	hds[2]=(int) Math.round(t);
	if(hds[2] == 60) {
		++hds[1];
		hds[2]=0;
	}
	if(hds[1] == 60) {
		++hds[0];
		hds[1] =0;
	}
	for(int i=0;i<3;++i){
		atds[i]=""+hds[i];
	}
	// The minus sign is added to the degree string, so -0.5° becomes "-0","30","0"; this is why
	// the degree boxes hold a "-0°" item. A value that rounds to 0°0′0″ is never signed.
	if(hds[0]+hds[1]+hds[2]>0 && tt<0) atds[0]="-"+atds[0];
	return atds;
  }
  /*== 経度緯度(θ,φ) → 子画面の座標 (xs,ys)へ変換=========*/
  public int[] convAtoS1(double t,double f) {
	int[] s=new int[2];
	double l;
	//
	int m1xs=m1x*w/pgw;int m1ys=m1y*h/pgh;
	int m2xs=m2x*w/pgw;
	int m3xs=m3x*w/pgw;int m3ys=m3y*h/pgh;
	int m4xs=m4x*w/pgw;
	int zx1=zmx+(m1xs-zmx)*zm/100,zy1=zmy+(m1ys-zmy)*zm/100;
	int zx2=zmx+(m2xs-zmx)*zm/100;
	int zx3=zmx+(m3xs-zmx)*zm/100,zy3=zmy+(m3ys-zmy)*zm/100;
	int zx4=zmx+(m4xs-zmx)*zm/100;
	if(mapN != 1) {
		l=(f*180/Math.PI-lat1)/(lat2-lat1);
		s[1]=(int) ( zy1-(zy1-zy3)*l);
		double xl=zx1+(zx4-zx1)*l;
		double xr=zx2+(zx3-zx2)*l;
		s[0]=(int) (xl+(xr-xl)*((t*180/Math.PI-lon1)/(lon2-lon1)));
	} else {
		// メルカトル図法
		l=Math.log(Math.tan((Math.PI/4)+lat2*Math.PI/180.0/2.0));
		double lf=Math.log(Math.tan((Math.PI/4)+f/2.0));
		s[1]=(int) ((zy1+zy3)/2-((zy1-zy3)/2*lf/l));
		// The world map spans −30° to 320°, so a longitude west of the image's left edge, about
		// −31.8° for the world calibration, is moved up by 360°. −100° then plots at 260°.
		if(t<(lon1-(lon2-lon1)*m1x/(m2x-m1x))*Math.PI/180.0) {
			t=t+2.0*Math.PI;
		}
		s[0]=(int) (zx1+(zx2-zx1)*((t*180/Math.PI-lon1)/(lon2-lon1)));
	}
	return s;
  }
  /*== 子画面の座標(xs,ys) →経度緯度(θ,φ)へ逆変換=========*/
  public double[] convS1toA(int[] s1) {
	double[] a=new double[2];
	double l;
	//
	int m1xs=m1x*w/pgw;int m1ys=m1y*h/pgh;
	int m2xs=m2x*w/pgw;
	int m3xs=m3x*w/pgw;int m3ys=m3y*h/pgh;
	int m4xs=m4x*w/pgw;
	int zx1=zmx+(m1xs-zmx)*zm/100,zy1=zmy+(m1ys-zmy)*zm/100;
	int zx2=zmx+(m2xs-zmx)*zm/100;
	int zx3=zmx+(m3xs-zmx)*zm/100,zy3=zmy+(m3ys-zmy)*zm/100;
	int zx4=zmx+(m4xs-zmx)*zm/100;
	if(mapN != 1) {
		l=(lat1+(lat2-lat1)*(s1[1]-zy1)*1.0/(zy3-zy1))*Math.PI/180.0;
		a[1]=l;
		l=(s1[1]-zy1)*1.0/(zy3-zy1);
		double a1=zx1+(zx4-zx1)*l;
		double a2=(s1[0]-a1)/(zx2+(zx3-zx2)*l-a1);
		l=(lon1+(lon2-lon1)*a2)*Math.PI/180.0;
		a[0]=l;
	} else {
		double l0=Math.log(Math.tan((Math.PI/4)+lat2*Math.PI/180.0/2.0));
		l=(s1[1]-(zy1+zy3)/2);
		
		l=Math.atan(Math.exp(l*l0*2.0/(zy3-zy1)))*2.0-Math.PI/2.0;
		a[1]=l;
		l=(s1[0]-zx1)*1.0/(zx2-zx1);
		l=lon1+(lon2-lon1)*l;
		if(l>180) {
			l=l-360;
		}
		l*=Math.PI/180.0;
		a[0]=l;
	}
	return a;
}
/*== 国別座標 >>地球直交座標へ変換==============================*/
public double[] convBtoG(double[] b){
	double[] q=new double[3];
	//
	q[0]=bx[0]*b[0]+by[0]*b[1]+bz[0]*b[2];
	q[1]=bx[1]*b[0]+by[1]*b[1]+bz[1]*b[2];
	q[2]=bx[2]*b[0]+by[2]*b[1]+bz[2]*b[2];
	return q;
}
/*== 地球直交座標 >>国別座標へ変換===========*/
public double[] convGtoB(double[] q){
	double[] b=new double[3];
	//
	b[0]=vipd(bx,q);b[1]=vipd(by,q);b[2]=vipd(bz,q);
	return b;
}
/*== 地球直交座標 >>画像直交座標2へ変換========================*/
public int[] convGtoS(double[] q){
	int[] s=new int[2];
	//画像直交座標変換
	s[0]=w/2+(int) (vipd(ex,q)*rs/r);
	s[1]=h/2-(int) (vipd(ey,q)*rs/r);
	return s;
}
/*== 地球直交座標3 >>画像直交座標2へ変換============================*/
public int[] convGtoS(double x,double y,double z){
	double[] q=new double[3];
	q[0]=x; q[1]=y; q[2]=z;
	return convGtoS(q);
}
/*== 地球直交座標4 >>画像直交座標へ変換============*/
public int[] convGtoS(double[] q,int hs) {
	int[] s=new int[2];
	//画像直交座標
	s[0]=w/2+(int) (vipd(ex,q)*rs/r);
	s[1]=h/2-(int) (vipd(ey,q)*rs/r);
	// 画面上で中心から外向きにhsだけ移動
	double rh=Math.sqrt(vipd(ex,q)*vipd(ex,q)+vipd(ey,q)*vipd(ey,q));
	s[0]+=(int) (hs*vipd(ex,q)/rh);
	s[1]-=(int) (hs*vipd(ey,q)/rh);
	return s;
}
/*== 地球直交座標2 >>画像直交座標１へ変換===========*/
public int[] convGtoS1(double[] q) {
	double[] t=calcAng(q);
	return convAtoS1(t[0],t[1]);
}
/*== 地球直交座標3 >>画像直交座標１へ変換===========*/
public int[] convGtoS1(double[] q,double rr) {
	double[] q1=new double[3];
	//
	for(int i=0;i<3;++i) { q1[i]=q[i]*r/rr; }
	double[] t=calcAng(q1);
	return convAtoS1(t[0],t[1]);
}
/*== 経度、緯度の表示==========*/
public void drawCLL(Graphics g,double[] t){
	String[] t1d=new String[3];
	//
	g.setColor(p21.getBackground());
	g.fillRect(w/2,h-15,w/2-5,13);
	if(t==null) return;
	g.setColor(Color.BLUE);
	t1d=convAng(t[0]);
	g.drawString("θ="+t1d[0]+"°"+t1d[1]+"'"+t1d[2]+"\"",w/2  ,h-3);
	t1d=convAng(t[1]);
	g.drawString("φ="+t1d[0]+"°"+t1d[1]+"'"+t1d[2]+"\"",w*3/4,h-3);
}
/*== 緯線を書く================*/
public void drawLat(Graphics g,int f10,int t10,int t20) {
	double[] q=new double[3];
	int[] s1=new int[2];
	int[] s2=new int[2];
	//
	double f1=Math.PI*f10/180.0;
	for(int it=t10;it<=t20;++it) {
		double t1=Math.PI*it/180.0;
		q=calcPos(t1,f1);
		s1=convGtoS(q);
		if(it>t10 && vipd(q,ez)>0) {
			g.drawLine(s2[0],s2[1],s1[0],s1[1]);
		}
		s2[0]=s1[0];
		s2[1]=s1[1];
	}
}
/*== 経線を書く　======================*/
public void drawLon(Graphics g,int t10,int f10,int f20) {
	double[] q=new double[3];
	int[] s1=new int[2];
	int[] s2=new int[2];
	//
	double t1=Math.PI*t10/180.0;
	for(int if1=f10;if1<=f20;++if1) {
		double f1=Math.PI*if1/180.0;
		q=calcPos(t1,f1);
		s1=convGtoS(q);
		if(if1>f10 && vipd(q,ez)>0) {
			g.drawLine(s2[0],s2[1],s1[0],s1[1]);
		}
		s2[0]=s1[0];
		s2[1]=s1[1];
	}
}
// エラーメッセージ
public void errMessage(int errCode) {
	String s="";
	Toolkit.getDefaultToolkit().beep();
	if(errCode==1) s="地球に衝突（着地）しました";
	JOptionPane.showMessageDialog(pf,s,"error",JOptionPane.ERROR_MESSAGE);
}
/*== コンボボックスの値からP1,P2の位置を求める======*/
public void getPos2() {
	if(startFlag==0) return;
	String td11=(String) cbLonD1.getSelectedItem();
	String td12=(String) cbLonM1.getSelectedItem();
	String td13=(String) cbLonS1.getSelectedItem();
	String td14=(String) cbLatD1.getSelectedItem();
	String td15=(String) cbLatM1.getSelectedItem();
	String td16=(String) cbLatS1.getSelectedItem();
	String td21=(String) cbLonD2.getSelectedItem();
	String td22=(String) cbLonM2.getSelectedItem();
	String td23=(String) cbLonS2.getSelectedItem();
	String td24=(String) cbLatD2.getSelectedItem();
	String td25=(String) cbLatM2.getSelectedItem();
	String td26=(String) cbLatS2.getSelectedItem();
    // Each item ends in a one-character unit sign (°, ′ or ″), which is cut off before parsing.
    int td1d1=Integer.parseInt(td11.substring(0,td11.length()-1));
    int td1m1=Integer.parseInt(td12.substring(0,td12.length()-1));
    int td1s1=Integer.parseInt(td13.substring(0,td13.length()-1));
    int td2d1=Integer.parseInt(td14.substring(0,td14.length()-1));
    int td2m1=Integer.parseInt(td15.substring(0,td15.length()-1));
    int td2s1=Integer.parseInt(td16.substring(0,td16.length()-1));
    int td1d2=Integer.parseInt(td21.substring(0,td21.length()-1));
    int td1m2=Integer.parseInt(td22.substring(0,td22.length()-1));
    int td1s2=Integer.parseInt(td23.substring(0,td23.length()-1));
    int td2d2=Integer.parseInt(td24.substring(0,td24.length()-1));
    int td2m2=Integer.parseInt(td25.substring(0,td25.length()-1));
    int td2s2=Integer.parseInt(td26.substring(0,td26.length()-1));
    // For negative degrees, "-0" too, the minutes and seconds are subtracted: -80°30'0" gives -80.5°.
    if(!td11.startsWith("-")) t1=(td1d1+td1m1/60.0+td1s1/3600.0)*Math.PI/180.0;
    else           t1=(td1d1-td1m1/60.0-td1s1/3600.0)*Math.PI/180.0;
    if(!td14.startsWith("-")) f1=(td2d1+td2m1/60.0+td2s1/3600.0)*Math.PI/180.0;
    else           f1=(td2d1-td2m1/60.0-td2s1/3600.0)*Math.PI/180.0;
    if(!td21.startsWith("-")) t2=(td1d2+td1m2/60.0+td1s2/3600.0)*Math.PI/180.0;
    else           t2=(td1d2-td1m2/60.0-td1s2/3600.0)*Math.PI/180.0;
    if(!td24.startsWith("-")) f2=(td2d2+td2m2/60.0+td2s2/3600.0)*Math.PI/180.0;
    else           f2=(td2d2-td2m2/60.0-td2s2/3600.0)*Math.PI/180.0;
    // Recomputes Earth and globe positions of P1, P2 and, if picked, Pc from the new angles.
    q1=calcPos(t1, f1);s1=convGtoS(q1);
    q2=calcPos(t2, f2);s2=convGtoS(q2);
    if(sc[0] > 0) {qc=calcPos(tc, fc);sc=convGtoS(qc);}
    calcFlag=0;
}
// 打上げ
public void launch(int mode) {
	// Mode 1 on the first press reads ⊿t, v0 and high, builds the orbit frame, computes the theory
	// curve and starts the thread. Later presses toggle runFlag between 1 (run) and 2 (pause).
	// Mode 0 sets runFlag to 0, which ends the loop in run(), and shows v0 and high again.
	ang1=Double.parseDouble(tfAng1.getText());
	ang2=Double.parseDouble(tfAng2.getText());
	// スタート時だけに行う処理
	if(runFlag == 0 && mode == 1) {
		// The step is truncated to whole seconds here; run() then clamps it to 1..100.
		delta=(int) Double.parseDouble(tfDelT.getText());
		v0=Double.parseDouble(tfV0.getText());
		high=Double.parseDouble(tfHigh.getText());
		// setSatC must come first: calcTheory maps its curve through ax, ay, az via convAtoG.
		setSatC();
		setEnable(false);
		calcTheory();
		th=new Thread(pf);
	}
	if(mode == 1) {
		// Presses after the first cycle runFlag 1 → 2 → 1, i.e. pause and resume.
		++runFlag;
		if(runFlag > 2) runFlag=1;
		// The thread starts only now: started before runFlag is 1, run() could end at once.
		if(th.getState() == Thread.State.NEW) th.start();
		if(runFlag == 1) {
			btnCal.setBackground(Color.ORANGE);
			btnCal.setText("一時停止");
			labV0h.setText("飛行速度 (km/s)");
		} else if(runFlag == 2) {
			btnCal.setBackground(Color.ORANGE);
			btnCal.setText("リスタート");
		}	} else {
		// The old thread sees th change and stops. P2 is reset to 0°, and the altitude field is
		// shown as 0 on return.
		high=0.0;runFlag=0;th=null;setLL(2,0.0,0.0);
		DecimalFormat df=new DecimalFormat(".000");tfV0.setText(df.format(v0));tfHigh.setText(df.format(high));
		btnCal.setBackground(Color.GREEN);
		btnCal.setText("発射（打上げ）");
		labV0h.setText("打上げ速度 V0");
		setEnable(true);
		}
}
/*== 日本地図と画像変換のキャリブレーション（日本）===========*/
public void mapJapan() {
	img=imgJ; 
	pgw=img.getWidth(this); //原画サイズ
	pgh=img.getHeight(this);//原画サイズ
	//日本地図の緯度、経度の範囲
	lon1=130; lon2=145;	//経度の範囲
	lat1= 30; lat2= 45;	//緯度の範囲
	ddeg=2;	//表示枠の範囲
	zm=100;zmLon=133;zmLat=34;
	//日本地図の表示範囲線のXY座標
	m1x= 48;  m1y=459;   m2x=418; m2y=459;
	m3x=380;  m3y= 27;   m4x= 60; m4y= 27;
	// zm is 100 at this point, where the zoom formula is the identity, so zmx,zmy are the unzoomed
	// pixel of the zoom centre.
	int[] t=convAtoS1(zmLon*Math.PI/180.0,zmLat*Math.PI/180.0);
	zmx=t[0];zmy=t[1];
	repaint();
}
/*== 世界地図と画像変換のキャリブレーション（世界）===========*/
public void mapWorld() {
	img=imgW;
	pgw=img.getWidth(this);//原画サイズ
	pgh=img.getHeight(this);
	lon1=-30;lon2=320;	//経度の範囲
	lat1=-70;lat2= 70;	//緯度の範囲
	ddeg= 20;	//表示枠の範囲
	zm=100;zmLon=135;zmLat=35;
	//世界地図の表示範囲線のXY座標
	m1x=  2;  m1y=260;   m2x=385; m2y=260;
	m3x=385;  m3y= 42;   m4x=  2; m4y= 42;
	int[] t=convAtoS1(zmLon*Math.PI/180.0,zmLat*Math.PI/180.0);
	zmx=t[0];zmy=t[1];
	repaint();
}
/*== 世界地図と3次元画像の写像========*/
public void mapping() {
	if(!chk1.isSelected()) return;
	//・・・・・・・・・・・・・・・
	int w1=imgW.getWidth(this);
	int h1=imgW.getHeight(this);
	PixelGrabber pg=new PixelGrabber(imgW,0,0,w1,h1,true);  
	try{pg.grabPixels();}catch(InterruptedException e){};
	int[] pix0=(int[]) pg.getPixels();
	// 地球儀の半径
	rs=Math.min(w,h)/2/5;
	int d=2*rs+1;
	int[] pix=new int[d*d];
	//・・・・・・・・・・・・・・・
	double[] q=new double[3];
	// convAtoS1 depends on mapN, zm and the corners, so the world settings are forced for the scan
	// and the old values are put back afterward.
	int mapN0=mapN,zm0=zm,zmx0=zmx,zmy0=zmy;
	mapN=1;
	mapWorld();
	//世界地図スキャン
	for(int iy1=h/2-rs;iy1<=h/2+rs;++iy1) {
		int dy=h/2-iy1;
		// Half-width of this row of the disk.
		int dx=(int) Math.sqrt(rs*rs-dy*dy);
		for(int ix1=w/2-dx;ix1<=w/2+dx;++ix1) {
			int dx1=ix1-w/2;
			// Squared length of the screen-plane offset expressed in Earth axes; pixels outside
			// the sphere's outline are skipped.
			double rd=(ex[0]*dx1+ey[0]*dy)*(ex[0]*dx1+ey[0]*dy)
				+(ex[1]*dx1+ey[1]*dy)*(ex[1]*dx1+ey[1]*dy)
				+(ex[2]*dx1+ey[2]*dy)*(ex[2]*dx1+ey[2]*dy);
			if(rd<rs*rs) {
				// Depth toward the viewer, so the point lies on the front hemisphere.
				int dz=(int) Math.sqrt(rs*rs-rd);
				//画像直交座標変換
				q[0]=(ex[0]*dx1+ey[0]*dy+ez[0]*dz)*r/rs;
				q[1]=(ex[1]*dx1+ey[1]*dy+ez[1]*dz)*r/rs;
				q[2]=(ex[2]*dx1+ey[2]*dy+ez[2]*dz)*r/rs;
				//地球直交座標２
				double[] t=calcAng(q);
				int[] s1=convAtoS1(t[0],t[1]);
				// convAtoS1 returns panel pixels; multiplying by w1/w and h1/h turns them back
				// into pixels of the image itself.
				s1[0]=s1[0]*w1/w; s1[1]=s1[1]*h1/h;
				// Indices outside the image are skipped, and pixels never written stay 0. The
				// default colour model of MemoryImageSource reads 0 as fully transparent, so the
				// square's corners do not hide anything.
				if((s1[1]*w1+s1[0])<0 || (s1[1]*w1+s1[0])>=w1*h1) continue;
				pix[(iy1-(h/2-rs))*d+(ix1-(w/2-rs))]=pix0[s1[1]*w1+s1[0]];
			}
		}
	}
	//
	imgWm=createImage(new MemoryImageSource(d,d,pix,0,d));
	// mapJapan resets the zoom, so the saved zoom values are restored after it.
	if(mapN0 == 0) mapJapan();
	mapN=mapN0;zm=zm0;zmx=zmx0;zmy=zmy0;
}
/* マウスイベントa (2D map)==============*/
public void mouseP21(MouseEvent e,int id) {
	if(startFlag==0) return;
	int[] s1=new int[2];
	double[] t=new double[2];
	//
	s1[0]=e.getX();
	s1[1]=e.getY();
	t=convS1toA(s1);		
	if(id == 0) {
		Graphics g=p21.getGraphics();
		if(s1[0] > 1 && s1[0] < w-2 && s1[1] > 1 && s1[1] < h-2) drawCLL(g,t);
		else drawCLL(g,null);
		g.dispose();
	} else {
		tc=t[0];fc=t[1];
		qc=calcPos(tc,fc);
		sc=convGtoS(qc);
		cityc="";
		repaint();
	}
}
/*== マウスイベントb (3D map)==============*/
public void mouseP22(MouseEvent e,int id) {
	if(startFlag==0) return;
	int vx=e.getX(),vy=e.getY();
	String buf="";
	//
	if(vy<h/20) {
		int j1=vx/(w/4);
		if(j1==0) buf="視点角度（水平面内）";
		if(j1==1) buf="俯角";
		if(j1==2) buf="周回スピード（画面表示上のスピード）";
		if(j1==3) buf="打上げからの時間経過　時：分：秒";
		if(id==1 && j1<3) {
			int d=1;
			if(e.getButton()==MouseEvent.BUTTON1) d=-1;
			mouseP22wa(j1,d);
			return;
		}
	}
	if(vx>w*2/4 && vx<w*3/4 && vy>h/20 && vy<h/10) {
		buf="視点角度α　～　時：分：秒 までを初期状態に戻す";
		if(id==1) {
			alpha=100;beta=35;slp=0;ntime0-=ntime;seco=0;minu=0;hour=0;ntime=0;
			setSC2();
			// While running, run() refreshes qa2 itself, so it is only recomputed here when paused
			// or stopped.
			s1=convGtoS(q1);s2=convGtoS(q2);if(sc[0]>0) sc=convGtoS(qc);if(runFlag != 1) qa2=convGtoS(qag,rsa);
			// The texture depends on the view vectors, so it is rebuilt for the new view.
			mapping();
			repaint();
			return;
		}
	}
	if(vx>w*3/4 && vx<w*4/4 && vy>h/20 && vy<h/10) {
		buf="軌道周期（時：分：秒）";
	}
	p22.setToolTipText(buf);
	int dx=e.getX()-w/2;
	int dy=h/2-e.getY();
	// Same inverse projection as in mapping(): the screen offset plus front-hemisphere depth gives
	// the sphere point under the pointer.
	double rd=(ex[0]*dx+ey[0]*dy)*(ex[0]*dx+ey[0]*dy)
			 +(ex[1]*dx+ey[1]*dy)*(ex[1]*dx+ey[1]*dy)
			 +(ex[2]*dx+ey[2]*dy)*(ex[2]*dx+ey[2]*dy);
	if(rd < rs*rs) {
		int dz=(int) Math.sqrt(rs*rs-rd);
		double[] q =new double[3];
		//画像直交座標変換
		q[0]=(ex[0]*dx+ey[0]*dy+ez[0]*dz)*r/rs;
		q[1]=(ex[1]*dx+ey[1]*dy+ez[1]*dz)*r/rs;
		q[2]=(ex[2]*dx+ey[2]*dy+ez[2]*dz)*r/rs;
		// 正規化
		rd=Math.sqrt(q[0]*q[0]+q[1]*q[1]+q[2]*q[2]);
		// The integer depth leaves the point slightly off the sphere; scaling to length r puts it
		// back on the surface before calcAng.
		q[0]=q[0]*r/rd;q[1]=q[1]*r/rd;q[2]=q[2]*r/rd;
		//地球直交座標
		double[] t=calcAng(q);
		if(id==0) {
			Graphics g=p22.getGraphics();
			drawCLL(g,t);
			g.dispose();
		} else {
			tc=t[0];fc=t[1];
			for(int ix=0;ix<3;++ix) qc[ix]=q[ix];
			// Pc's globe pixel is taken straight from the pointer.
			sc[0]=w/2+dx;sc[1]=h/2-dy;
			cityc="";
			repaint();
		}
	} else {
	   if(id ==0) {Graphics g=p22.getGraphics();drawCLL(g,null);g.dispose();}
	}
}
/*== マウスイベントc(マウスホイール 3D)=============*/
public void mouseP22w(MouseWheelEvent e) {
	if(startFlag==0) return;
	int vx=e.getX(),vy=e.getY(),j1=0;
	if(vy<h/20) {
		j1=vx/(w/4);
	} else {
		if(chk2.isSelected()) j1=1;else j1=0;
	}
	mouseP22wa(j1,e.getWheelRotation());
}
/**
 * j1=0 turns alpha by 5° steps, kept within ±360. j1=1 turns beta by 5°, clamped to ±90. j1=2 sets
 * the loop sleep slp in ms, range 0..100. j1=3 resets the clock, shifting ntime0 as the reset cell does.
 */
public void mouseP22wa(int j1,int d) {
	switch(j1) {
		case 0      : alpha+=d*5
			        ; if(alpha > 360 ) alpha=alpha-360 
			        ; if(alpha < -360) alpha=alpha+360 
			        ; break;
		case 1      : beta+=d*5
			        ; if(beta > 90) beta=90
			        ; if(beta < -90) beta=-90
			        ; break;
		case 2      : slp-=d
			        ; if(slp > 100) slp=100
			        ; if(slp < 0) slp=0
			        ; break;
		case 3      : ntime0-=ntime; seco=0; minu=0; hour=0; ntime=0  ; break;
		default     : break;
	}
	// 画面の視点位置
	if(j1 ==0||j1 == 1) {
		// New view vectors mean all stored globe pixels and the globe texture must be recomputed.
		setSC2();
		s1=convGtoS(q1);s2=convGtoS(q2);
		if(sc[0] > 0) sc=convGtoS(qc);
		// While running, run() already updates qa2 on every step; paused or stopped, it is done here.
		if(runFlag != 1) qa2=convGtoS(qag,rsa);
		mapping();
	}
	repaint();
}
/*== p1 paint ==========================*/
public void paint(Graphics g) {
	super.paint(g);
	//
	DecimalFormat df=new DecimalFormat(".000");	
	//
	if(startFlag == 0) setInit();
	//
	labP1 .setText("発射地点（P1)："+city1);
	labP2 .setText("現在位置（P2)："+city2);
	// 座標表示		
	labX1.setText(      df.format(q1[0]));
	labY1.setText(      df.format(q1[1]));
	labZ1.setText(      df.format(q1[2]));
	// Before launch the second coordinate row shows Pc. During a flight it shows the satellite,
	// and the speed and altitude fields show live values.
	if(runFlag == 0) {
		labX2h.setText("Pc :　 Xc");
		labY2h.setText("Yc");
		labZ2h.setText("Zc");
		labX2.setText(      df.format(qc[0]));
		labY2.setText(      df.format(qc[1]));
		labZ2.setText(      df.format(qc[2]));
	} else {
		tfHigh.setText(""+df.format(high));
		tfV0.setText(     df.format(vrun));
		labX2h.setText("P2 :　 X2");
		labY2h.setText("Y2");
		labZ2h.setText("Z2");
		labX2.setText(      df.format(qag[0]));
		labY2.setText(      df.format(qag[1]));
		labZ2.setText(      df.format(qag[2]));
	}
}
/*== 2D map ==========================*/
public void paintP21(Graphics g) {
	if(img == null) return;
	//・・・・・・・
	// 地図の表示
	g.drawImage(img
				,zmx-zmx*zm/100,zmy-zmy*zm/100
				,w*zm/100,h*zm/100,this);
	// 枠書き
	g.setColor(Color.ORANGE);g.drawRect(0,0,w-1,h-1);
	//経緯
	paintP21LL(g);
	// ２Ｄ表示枠
	//・・・・・・・
	// ２Ｄ経度緯度準備
	double lonMin,lonMax,latMin,latMax;		//枠用角度
	lonMin=(lon1-ddeg)*Math.PI/180.0;
	// The world range is widened to −360°, so any longitude from calcAng or setPc passes this
	// test.
	if(mapN==1) lonMin=-Math.PI*2;
	lonMax=(lon2+ddeg)*Math.PI/180.0;
	latMin=(lat1-ddeg)*Math.PI/180.0;
	latMax=(lat2+ddeg)*Math.PI/180.0;
	//・・・・・・・
	// 表示
	int[] t=new int[2];
	int[] s1={-1,-1};
	int[] s2={-1,-1};
	//
	if(t1>lonMin && t1<lonMax) {	//発射地点
	    g.setColor(Color.RED);
	    t=convAtoS1(t1,f1);
	    g.fillRect(t[0]-2,t[1]-2,4,4);
		s1[0]=t[0];s1[1]=t[1];
	}
	// Pc is drawn only when one has been picked (sc[0] > 0) and lies in the map range.
	if(sc[0] > 0 && tc>lonMin && tc<lonMax) {
	    g.setColor(Color.BLACK);
	    t =convAtoS1(tc,fc);
	    g.fillRect(t[0]-2,t[1]-2,4,4);
		drawCLL(g,new double[] {tc,fc});	//位置の表示
	}
	if(mapN != 1 && calcFlag>0 && s1[0] >0 && s2[0] > 0) {
	    g.setColor(Color.GRAY);
	    g.drawLine(s1[0],s1[1],s2[0],s2[1]);
	}
	//
	paintP21Sat(g);
}
/*== 2D map 経緯度 ===================*/
public void paintP21LL(Graphics g) {
	int[] s=new int[2];
	//赤道と0°子午線
	g.setColor(Color.RED);
	s=convAtoS1(0,0);
	g.drawLine(0,s[1],w,s[1]);
	g.drawLine(s[0],0,s[0],h);
	//経度

	g.setColor(Color.MAGENTA);
	s=convAtoS1(Math.PI/2.0,0);
	g.drawLine(s[0],0,s[0],h);
	s=convAtoS1(Math.PI,0);
	g.drawLine(s[0],0,s[0],h);
	s=convAtoS1(-Math.PI/2.0,0);
	g.drawLine(s[0],0,s[0],h);
}
/*== 2D map 衛星 ===================*/
public void paintP21Sat(Graphics g) {
	int[] s=new int[2];
	//・・・・・・・
	// 表示
	int[] s2=new int[2];
	//
	g.setColor(Color.GRAY);
	if(runFlag == 0) return;
	for(int i=0;i<nb;++i) {
		s=convGtoS1(qb[i],ra);
		if(i>0 && Math.abs(s[0]-s2[0])<w/2 && Math.abs(s[1]-s2[1])<h/2) {
			g.drawLine(s2[0],s2[1],s[0],s[1]);
		}
		s2[0]=s[0];s2[1]=s[1];
	}
	// While running, run() keeps qa1 current; otherwise it is rebuilt for the current map and
	// zoom.
	if(runFlag != 1) qa1=convGtoS1(qag,ra);
	g.setColor(cc[0]);
	g.fillOval(qa1[0]-rsa,qa1[1]-rsa,rsa*2,rsa*2);
}
/*== 3D map ==============================*/
public void paintP22(Graphics g) {
	int[] s=new int[2];
	// 地球儀の半径
	rs=Math.min(w,h)/2/5;
	// The axis lines reach 1.25 globe radii.
	int rs1=rs*5/4;
	//
	paintP22Sat(g,1);// 背景の衛星
	//・・・・・・・・・・・・・・・
	if(chk1.isSelected()) {
		g.drawImage(imgWm,w/2-rs,h/2-rs,2*rs,2*rs,this);
	} else {
		g.setColor(p22.getBackground());
		g.fillOval(w/2-rs,h/2-rs,2*rs,2*rs);
	}
	paintP22Sat(g,2);// 軌跡
	// 画面の視点位置：xyz軸
	g.setColor(Color.BLACK);
	// x方向
	s=convGtoS(r,0,0);
	// Only the projected direction of the x axis is kept; it is rescaled to length rs1.
	double r2=Math.sqrt((s[0]-w/2)*(s[0]-w/2)+(s[1]-h/2)*(s[1]-h/2));
	int dx=(int) (rs1*(s[0]-w/2)/r2);
	int dy=(int) (rs1*(s[1]-h/2)/r2);
	g.drawLine(w/2,h/2,w/2+dx,h/2+dy);g.drawString("x",w/2+dx,h/2+dy);
	// y方向
	s=convGtoS(0,r,0);
	r2=Math.sqrt((s[0]-w/2)*(s[0]-w/2)+(s[1]-h/2)*(s[1]-h/2));
	dx=(int) (rs1*(s[0]-w/2)/r2);
	dy=(int) (rs1*(s[1]-h/2)/r2);
	g.drawLine(w/2,h/2,w/2+dx,h/2+dy);g.drawString("y",w/2+dx,h/2+dy);
	// z方向
	if(Math.abs(beta) != 90) {g.drawLine(w/2,h/2,w/2,h/2-rs1);g.drawString("z",w/2,h/2-rs1);}
	else					 {g.drawString("z",w/2,h/2);}
	// 枠書き
	g.setColor(Color.BLUE);g.drawOval(w/2-rs,h/2-rs,2*rs,2*rs);
	// 経度緯線
	paintP22LL(g);
	// The orbit-plane inset is drawn over the lower-right part of the panel.
	paintP22_2D(g);
	// 前の衛星
	paintP22Sat(g,0);
	// 位置
	paintP22P(g);
	//凡例・パラメータ表示
	paintP22Key(g);
}
/*== ２D運動 ==============================*/
public void paintP22_2D(Graphics g) {
	// Lower-right inset showing the orbit plane. Earth is a disk of radius r1 = h/30 standing for
	// r, with the frame's z plotted to the right and x upward.
	g.setColor(Color.GREEN);g.drawRect(w/3,h*2/3,w*2/3,h/3);
	int r1=h/30;
	int xzo=w*5/6,yzo=h*5/6;
	g.setColor(Color.BLUE);
	g.drawString("軌道平面上の動き",w/3+20,h*2/3+12);
	g.fillOval(xzo-r1,yzo-r1,2*r1,2*r1);
	if(runFlag == 0) return;
	int[] s2=new int[2];
	int[] s =new int[2];
	g.setColor(Color.GRAY);
	for(int i=0;i<nb;++i) {
		// convGtoA brings each stored track point back to the orbit frame for plotting.
		double[] q=convGtoA(qb[i]);
		s[0]=xzo+(int)(q[2]*r1/r);
		s[1]=yzo-(int)(q[0]*r1/r);
		if(i>0) g.drawLine(s2[0],s2[1],s[0],s[1]);
		s2[0]=s[0];
		s2[1]=s[1];
	}
	g.setColor(Color.RED);
	// Launch point marker at (z,x) = (r,0).
	g.fillRect(xzo+r1-1,yzo-1,2,2);
	g.drawOval(xzo+(int)(qa[2]*r1/r)-2,yzo-(int)(qa[0]*r1/r)-2,4,4);
	DecimalFormat df=new DecimalFormat(".000");
	g.setColor(Color.BLUE);
	g.drawString(df.format(qa[2]),w*4/5,h*2/3+12);
	g.drawString(df.format(qa[0]),w*4/5,h*2/3+22);
}
/*== 3D map: key ================================*/
public void paintP22Key(Graphics g) {
	// The top strip's cells are h1·2 ≈ h/20 tall, matching the hit tests in mouseP22 and
	// mouseP22w.
	int h1=h/40;
	// 色分け　赤道
	g.setColor(Color.RED);
	g.drawLine(5,h-h1*2+h1/2,15,h-h1*2+h1/2);
	g.drawString(": 赤道 & 0°子午線",20,h-h1*1);
	// 色分け　90°,180°子午線
	g.setColor(Color.MAGENTA);
	g.drawLine(5,h-h1*4+h1/2,15,h-h1*4+h1/2);
	g.drawString(": 90° & 180°子午線",20,h-h1*3);
	// 衛星
	g.setColor(Color.RED);
	g.fillOval(5,h1*2+h1/2,10,10);
	g.drawString(": 人工衛星",20,h1*4-h1/2);
	// 軌跡
	g.setColor(Color.GRAY);
	g.drawLine(5,h1*5,15,h1*5);
	g.drawString(": 軌跡(数値解析)",20,h1*6-h1/2);
	if(theory.equals("Yes")) { 
		g.setColor(Color.ORANGE);
		g.drawLine(5,h1*7,15,h1*7);
		g.drawString(": 軌跡(理論値)",20,h1*8-h1/2);
	}
	// RESETボタン
	g.setColor(Color.ORANGE);
	for(int i=0;i<4;++i) {g.drawRect(w*i/4,0,w/4,h1*2);}
	g.fillRect(w*2/4,h1*2,w/4,h1*2);g.drawRect(w*3/4,h1*2,w/4,h1*2);
	g.setColor(Color.BLUE);
	g.drawString("α = "+alpha+"°",w*0/4+3,h1*2-h1/2);
	g.drawString("β = "+beta +"°",w*1/4+3,h1*2-h1/2);	
	// Speed is shown as 1000/slp, and as 9999 when there is no delay.
	int i=9999;
	if(slp >0) i=1000/slp;
	g.drawString("spd = "+i          ,w*2/4+3,h1*2-h1/2);	
	g.drawString("h:m:s="+hour+":"+minu+":"+seco,w*3/4+3,h1*2-h1/2);
	g.drawString("reset",w*2/4+10,h1*4-h1/2);
	// 周期
	int ph=period/3600;
	int pm=(period-ph*3600)/60;
	int ps=period-ph*3600-pm*60;
	g.drawString("周期  ="+ph+":"+pm+":"+ps,w*3/4+3,h1*4-h1/2);
	
}
/*== 3D map: 経緯線の表示 ==========*/
public void paintP22LL(Graphics g) {
	//緯線
	for(int il=-75;il<90;il+=15) {
		// Parallels from −75° to 75° every 15°, with the equator in red.
		g.setColor(Color.GREEN);
		if(il == 0) g.setColor(Color.RED);
		drawLat(g,il,0,360);
	}
	//経線
	for(int it=0;it<360;it+=15) {
		// Meridians every 15°: red at 0°, magenta at the other multiples of 90°.
		g.setColor(Color.GREEN);
		if(it%90 == 0) g.setColor(Color.MAGENTA);
		if(it == 0) g.setColor(Color.RED);
		drawLon(g,it,-90,90);
	}
	// With the Japan map a 5° grid is added over its range.
	if(mapN == 1) return;
	//日本地図範囲の緯線
	for(int il=lat1;il<=lat2;il+=5) {
		g.setColor(Color.GREEN);
		if(il == 0) g.setColor(Color.RED);
		drawLat(g,il,lon1,lon2);
	}
	//日本地図範囲の経線
	for(int it=lon1;it<=lon2;it+=5) {
		g.setColor(Color.GREEN);
		if(it == 0) g.setColor(Color.RED);
		drawLon(g,it,lat1,lat2);
	}
}
/*== 3D map 打上げ場所（P1）と指定点（Pc)===========*/
public void paintP22P(Graphics g) {
	g.setColor(Color.RED);
	int h0=h*3/20-h/40+h/80;
	g.fillRect(w*6/7,h0,4,4);
	g.drawString(": P1",w*6/7+10,h*3/20);
	if(vipd(q1,ez)>0) g.fillRect(s1[0]-2,s1[1]-2,4,4);
	else			  g.drawRect(s1[0]-1,s1[1]-1,2,2);
	g.setColor(Color.BLACK);
	h0=h*4/20-h/40+h/80;
	g.fillRect(w*6/7,h0,4,4);
	g.drawString(": Pc",w*6/7+10,h*4/20);
	if(sc[0] > 0) {
		if(vipd(qc,ez)>0) g.fillRect(sc[0]-2,sc[1]-2,4,4);
		else			  g.drawRect(sc[0]-1,sc[1]-1,2,2);
		drawCLL(g,new double[] {tc,fc});
	}
}
/*== 3D map:軌道 ==============================*/
public void paintP22Sat(Graphics g,int bck0) {
	int[] s=new int[2];
	//・・・・・・・
	// 表示
	int[] s2=new int[2];
	//
	g.setColor(Color.GRAY);
	if(runFlag == 0) return;
	if(bck0 == 2) {	// 軌跡
		// 地球儀の後ろに隠れる部分は表示しない
		int bak0=0,bak1=0;
		for(int i=0;i<nb;++i) {
			s=convGtoS(qb[i],rsa);
			bak1=0;
			// A point counts as hidden only when it lies behind the globe and inside its outline.
			// A segment is drawn only when neither end is hidden.
			if(vipd(ez,qb[i])<0									// 後方にあり
				&& 	(s[0]-w/2)*(s[0]-w/2)+(s[1]-h/2)*(s[1]-h/2)
							<rs*rs)	bak1=1;					// 背面
			if(i>0 && bak0+bak1==0) g.drawLine(s2[0],s2[1],s[0],s[1]);
			s2[0]=s[0];s2[1]=s[1];
			bak0=bak1;
		}
		paintP22Sat_th(g);	//理論線
		return;
	}
	// 衛星：前面か背面かの判定
	if(bck0 == 1) {
		bak=0;
		if(vipd(ez,qag)<0) bak=1;
	}
	if(bak == bck0) {
		g.setColor(cc[0]);
		g.fillOval(qa2[0]-rsa,qa2[1]-rsa,rsa*2,rsa*2);				// 人工衛星
	}
}
/*== 3D map 理論値線 =============================*/
public void paintP22Sat_th(Graphics g) {
	if(theory.equals("No")) return;
	int[] s2=new int[2];
	int[] s =new int[2];
	g.setColor(Color.ORANGE);
	int bak1=0,bak0=0;
	for(int i1=0;i1<361;++i1) {
		s=convGtoS(qth[i1],rsa);
		bak1=0;
		if(vipd(ez,qth[i1])<0									// 後方にあり
		&& 	(s[0]-w/2)*(s[0]-w/2)+(s[1]-h/2)*(s[1]-h/2)
							<rs*rs)	bak1=1;					// 背面
		if(i1>0 && bak0+bak1==0) g.drawLine(s2[0],s2[1],s[0],s[1]);
		s2[0]=s[0];s2[1]=s[1];
		bak0=bak1;
	}
}
/*== 子画面のリサイズ =================================*/
public void resizeP2() {
	s1=convGtoS(q1);s2=convGtoS(q2);if(sc[0] > 0) sc=convGtoS(qc);if(runFlag != 1) qa2=convGtoS(qag,rsa);
	mapping();
	//
	repaint();
}
/*== thread：runFlag=1で計算、2で一時停止、0で終了 ==========*/
public void run() {
	System.out.println("+++ run() +++");
	double[] dv=new double[3];
	//
	if(delta<1) delta=1;
	if(delta>100) delta=100;
	double delT=delta;
	double y0=0;
	ntime=0;ntime0=0;y0=0.0;period=0;
	// 初期条件算定(x=Y=0)
	qa[0]=0; qa[1]=0; qa[2]=r+high;
	double[] qw=new double[3];
	for(int i=0;i<3;i++) qw[i]=qa[i];
	nb=1;
	// First track point: P1 raised to the launch altitude.
	for(int i=0;i<3;++i) qb[0][i]=q1[i]*(r+high)/r;	//発射位置
	//・・・・・・・・・・・・
	dv[0]=v0*Math.cos(ang2*Math.PI/180.0);
	dv[2]=v0*Math.sin(ang2*Math.PI/180.0);
	//・・・・・・・・・・・・
	double vw[]=new double[3];
	for(int i=0;i<3;i++) vw[i]=dv[i];
	int it1=0;
	do {
		// slp, in ms, sets the on-screen pace; the wheel keeps it in 0..100.
		try { Thread.sleep(Math.max(slp,0));}
		catch(InterruptedException e) {}
		// A thread that clear has let go of (th is no longer it) steps no more, even after a new launch.
		if(runFlag == 1 && th == Thread.currentThread()) {
			// ra and f are taken once per step. Euler and case 0 use this frozen f for every
			// stage, while cases 1 to 3 re-evaluate the force through gravity.
			ra=Math.sqrt(qa[0]*qa[0]+qa[2]*qa[2]);
			// Acceleration is −f·q, with f = GM/ra³.
			double f=GM/ra/ra/ra;
			high=ra-r;
			if(rbEuler.isSelected()) {// Euler法
				// Velocity is updated first, and position then uses the new velocity
				// (semi-implicit Euler).
				for(int i=0;i<3;i+=2){
					double duda1=-f*qa[i];
					dv[i]+=duda1*delT;
					qa[i]+=dv[i]*delT;
				}
			} else {// Runge-Kutta法
				double duda1,duda2,duda3,duda4,dudb1,dudb2,dudb3,dudb4;
				for(int i=0;i<3;i+=2){qw[i]=qa[i];vw[i]=dv[i];}
				switch(rungeMode) {
				case 0:	//四次法
					// RK4 on each coordinate separately, with f frozen from the start of the step.
					for(int i=0;i<3;i+=2){
						duda1=dv[i]*delT; dudb1=-f*qa[i]*delT;
						duda2=(dv[i]+dudb1/2.0)*delT; dudb2=-f*(qa[i]+duda1/2.0)*delT;
						duda3=(dv[i]+dudb2/2.0)*delT; dudb3=-f*(qa[i]+duda2/2.0)*delT;
						duda4=(dv[i]+dudb3    )*delT; dudb4=-f*(qa[i]+duda3    )*delT;
						qa[i]+=(duda1+2*duda2+2*duda3+duda4)/6.0;
						dv[i]+=(dudb1+2*dudb2+2*dudb3+dudb4)/6.0;
					}
					break;
				case 1:	// 二次法：a
					for(int i=0;i<3;i+=2){
						// For z (i = 2), qa[0] has already been advanced by the x pass, so the z
						// stages see the new x.
						duda1=dv[i]*delT; dudb1=gravity(qa[i],qa[2-i])*delT;
						duda2=(dv[i]+dudb1/2.0)*delT; dudb2=gravity(qa[i]+duda1/2.0,qa[2-i])*delT;
						duda3=(dv[i]+dudb2/2.0)*delT; dudb3=gravity(qa[i]+duda2/2.0,qa[2-i])*delT;
						duda4=(dv[i]+dudb3    )*delT; dudb4=gravity(qa[i]+duda3    ,qa[2-i])*delT;
						qa[i]+=(duda1+2*duda2+2*duda3+duda4)/6.0;
						dv[i]+=(dudb1+2*dudb2+2*dudb3+dudb4)/6.0;
					}
					break;
				case 2:	// 二次法：b
					for(int i=0;i<3;i+=2){
						// Both passes read qw and vw, so the z pass sees x at the start of the
						// step.
						duda1=vw[i]*delT; dudb1=gravity(qw[i],qw[2-i])*delT;
						duda2=(vw[i]+dudb1/2.0)*delT; dudb2=gravity(qw[i]+duda1/2.0,qw[2-i])*delT;
						duda3=(vw[i]+dudb2/2.0)*delT; dudb3=gravity(qw[i]+duda2/2.0,qw[2-i])*delT;
						duda4=(vw[i]+dudb3    )*delT; dudb4=gravity(qw[i]+duda3    ,qw[2-i])*delT;
						qa[i]=qw[i]+(duda1+2*duda2+2*duda3+duda4)/6.0;
						dv[i]=vw[i]+(dudb1+2*dudb2+2*dudb3+dudb4)/6.0;
					}
					// qw and vw are refreshed before the switch and after cases 2 and 3, so they
					// hold the current state whenever one of these cases runs.
					for(int i=0;i<3;i+=2){
						qw[i]=qa[i];vw[i]=dv[i];
					}
					break;
				case 3: // 四次法(x,z連立)
					double duda5,duda6,duda7,duda8,dudb5,dudb6,dudb7,dudb8;
					// Coupled RK4: each stage advances x and z together and feeds both into
					// gravity.
					duda1=vw[0]*delT; dudb1=gravity(qw[0],qw[2])*delT;
					duda5=vw[2]*delT; dudb5=gravity(qw[2],qw[0])*delT;
					duda2=(vw[0]+dudb1/2.0)*delT; dudb2=gravity(qw[0]+duda1/2.0,qw[2]+duda5/2.0)*delT;
					duda6=(vw[2]+dudb5/2.0)*delT; dudb6=gravity(qw[2]+duda5/2.0,qw[0]+duda1/2.0)*delT;
					duda3=(vw[0]+dudb2/2.0)*delT; dudb3=gravity(qw[0]+duda2/2.0,qw[2]+duda6/2.0)*delT;
					duda7=(vw[2]+dudb6/2.0)*delT; dudb7=gravity(qw[2]+duda6/2.0,qw[0]+duda2/2.0)*delT;
					duda4=(vw[0]+dudb3    )*delT; dudb4=gravity(qw[0]+duda3    ,qw[2]+duda7    )*delT;
					duda8=(vw[2]+dudb7    )*delT; dudb8=gravity(qw[2]+duda7    ,qw[0]+duda3    )*delT;
					qa[0]=      qw[0]+(duda1+2*duda2+2*duda3+duda4)/6.0;
					dv[0]=      vw[0]+(dudb1+2*dudb2+2*dudb3+dudb4)/6.0;
					qa[2]=      qw[2]+(duda5+2*duda6+2*duda7+duda8)/6.0;
					dv[2]=      vw[2]+(dudb5+2*dudb6+2*dudb7+dudb8)/6.0;
					for(int i=0;i<3;i+=2){
						qw[i]=qa[i];vw[i]=dv[i];
					}
					break;
				default:
					break;
				}
			}
			// 座標変換
			qag=convAtoG(qa);
			qa1=convGtoS1(qag,ra);
			qa2=convGtoS(qag,rsa);
		
			// Simulated time in seconds, split into h:m:s for the key.
			ntime+=delta;
			hour=ntime/3600;
			minu=(ntime-hour*3600)/60;
			seco=ntime-hour*3600-minu*60;
			// 一周時間
			if((y0<0 && qa[0] >=0 && qa[2]>0) || (y0>0 && qa[0]<=0 && qa[2] >0) ) {
				period=(int) (ntime-delT*qa[0]/(qa[0]-y0))-ntime0;	//線形補間
				ntime0=ntime;
			}
			y0=qa[0];
			// Display and track updates happen every 100/delta steps, about every 100 simulated
			// seconds; delta = 30 gives every 3 steps, or 90 s.
			if(it1%(100/delta) == 0 || stepMode == 1) {
				double[] ang=calcAng(qag);
				String[] atds=convAng(ang[0]);
				cbLonD2.setSelectedItem(atds[0]+"°");
				cbLonM2.setSelectedItem(atds[1]+"′");
				cbLonS2.setSelectedItem(atds[2]+"″");
				atds=convAng(ang[1]);
				cbLatD2.setSelectedItem(atds[0]+"°");
				cbLatM2.setSelectedItem(atds[1]+"′");
				cbLatS2.setSelectedItem(atds[2]+"″");
				vrun=Math.sqrt(dv[0]*dv[0]+dv[2]*dv[2]);
				if(nb < NB) {
					for(int i=0;i<3;++i) qb[nb][i]=qag[i];
					++nb;
				}
				repaint();
				// Dropping more than 10 km below the surface counts as impact: an error is shown
				// and the flight is cleared.
				if(high < -10) {
					errMessage(1);
					launch(0);
					repaint();
				}
			}
			++it1;
			// In step mode, launch(1) moves runFlag from 1 to 2, pausing after each step.
			if(stepMode == 1) launch(1);
		}
	} while(runFlag != 0 && th == Thread.currentThread());
}
// 運動方程式
public double gravity(double u,double v) {
	// Gravity component along u, where v is the other in-plane coordinate and d1 is the in-plane
	// distance.
	double d1 = Math.sqrt(u*u+v*v);
	// E.g. u = 3, v = 4 gives d1 = 5 and −GM·3/125.
	return -GM*u/d1/d1/d1;
}

/*== Border =====================================*/
 public void setBF0(JLabel x) {
	// Red-text bordered label, used for P1 and launch inputs.
	x.setBorder(BorderFactory.createLineBorder(Color.GREEN,1));
	x.setForeground(Color.RED);
 }
 public void setBF1(JLabel x) {
	// Blue-text bordered label, used for P2 and run values.
	x.setBorder(BorderFactory.createLineBorder(Color.GREEN,1));
	x.setForeground(Color.BLUE);
 }
 public void setBF2(JLabel x) {
	// Bordered label with default text colour, used for coordinate values.
	x.setBorder(BorderFactory.createLineBorder(Color.GREEN,1));
 }
/*== コンボボックスの設定===========*/
 public void setComboBoxItem() {
	// The strings built here must match those that setLL, setInit and run() select. "-0°" sits
	// between −1° and 0° so that a small negative angle keeps its sign.
	for(int i=-180; i<=-1;++i) cbLonD1.addItem(i+"°");
	cbLonD1.addItem("-0°");
	for(int i=0  ; i<=180;++i) cbLonD1.addItem(i+"°");
	for(int i=0;i<60;++i) cbLonM1.addItem(i+"′");
	for(int i=0;i<60;++i) cbLonS1.addItem(i+"″");
	for(int i=-90; i<=-1;++i) cbLatD1.addItem(i+"°");
	cbLatD1.addItem("-0°");
	for(int i=0  ; i<=90;++i) cbLatD1.addItem(i+"°");
	for(int i=0;i<60;++i) cbLatM1.addItem(i+"′");
	for(int i=0;i<60;++i) cbLatS1.addItem(i+"″");
	for(int i=-180; i<=-1;++i) cbLonD2.addItem(i+"°");
	cbLonD2.addItem("-0°");
	for(int i=0  ; i<=180;++i) cbLonD2.addItem(i+"°");
	for(int i=0;i<60;++i) cbLonM2.addItem(i+"′");
	for(int i=0;i<60;++i) cbLonS2.addItem(i+"″");
	for(int i=-90; i<=-1;++i) cbLatD2.addItem(i+"°");
	cbLatD2.addItem("-0°");
	for(int i=0  ; i<=90;++i) cbLatD2.addItem(i+"°");
	for(int i=0;i<60;++i) cbLatM2.addItem(i+"′");
	for(int i=0;i<60;++i) cbLatS2.addItem(i+"″");
	for(int i=0;i<cityData.length;++i) cbCity.addItem(cityData[i][0]);
 }
public void setEnable(boolean f) {
	// Locks the launch site and launch angles while flying. The speed, step and altitude fields
	// stay enabled because paint writes live values into them.
	cbLonD1.setEnabled(f);cbLonM1.setEnabled(f);cbLonS1.setEnabled(f);
	cbLatD1.setEnabled(f);cbLatM1.setEnabled(f);cbLatS1.setEnabled(f);
	tfAng1.setEnabled(f);tfAng2.setEnabled(f);
	btnP1.setEnabled(f);
}
/*== 初期値の設定 ======================*/
public void setInit() {
	// The view vectors must exist before getPos2 projects anything, and startFlag must be 1 before
	// getPos2 does any work.
	setSC2();
	cbLonD1.setSelectedItem("132°");cbLonM1.setSelectedItem("25′");cbLonS1.setSelectedItem("0″");
	cbLatD1.setSelectedItem("34°");cbLatM1.setSelectedItem("27′");cbLatS1.setSelectedItem("0″");
	cbLonD2.setSelectedItem("0°");cbLonM2.setSelectedItem("0′");cbLonS2.setSelectedItem("0″");
	cbLatD2.setSelectedItem("0°");cbLatM2.setSelectedItem("0′");cbLatS2.setSelectedItem("0″");
	startFlag=1;
	getPos2();
	//
	cbCity.setSelectedIndex(1);
	setP(1);
	//・・・・・・・・・・・・・・・
	try {
		if(appletMode==1) {
			imgW=ImageIO.read(new URL(getDocumentBase(), "img/map_world1.jpg"));
			imgJ=ImageIO.read(new URL(getDocumentBase(), "img/map_japan1.gif"));
		} else {
			// Relative to the working directory.
			imgW=ImageIO.read(new File("../../img/map_world1.jpg"));
			imgJ=ImageIO.read(new File("../../img/map_japan1.gif"));
		}
		img=imgW;
		pgw=img.getWidth(this); //原画サイズ
		pgh=img.getHeight(this);//原画サイズ
	} catch (IOException ex) {
		ex.printStackTrace();
	}
	//
	mapping();
	mapWorld();
	int[] t=convAtoS1(zmLon*Math.PI/180.0,zmLat*Math.PI/180.0);
	zmx=t[0];zmy=t[1];
}
/**
 * Writes the picked point Pc into the chosen combo set.
 */
public void setLL(int mode) {
	setLL(mode,tc,fc);
}
/**
 * Mode 1 fills the P1 boxes; any other value fills the P2 boxes.
 */
public void setLL(int mode,double tw,double fw) {
	String[] t2; //変換文字列
	t2=convAng(tw);
	String[] f2=convAng(fw);
	if(mode == 1) {
		cbLonD1.setSelectedItem(t2[0]+"°");
		cbLonM1.setSelectedItem(t2[1]+"′");
		cbLonS1.setSelectedItem(t2[2]+"″");
		cbLatD1.setSelectedItem(f2[0]+"°");
		cbLatM1.setSelectedItem(f2[1]+"′");
		cbLatS1.setSelectedItem(f2[2]+"″");
	} else {
		cbLonD2.setSelectedItem(t2[0]+"°");
		cbLonM2.setSelectedItem(t2[1]+"′");
		cbLonS2.setSelectedItem(t2[2]+"″");
		cbLatD2.setSelectedItem(f2[0]+"°");
		cbLatM2.setSelectedItem(f2[1]+"′");
		cbLatS2.setSelectedItem(f2[2]+"″");
	}
}
public void setP(int mode) {
	// Does nothing until a Pc has been picked. It copies Pc into P1 (mode 1) or P2, then clears
	// Pc.
	if(sc[0] == 0) return;
	if(mode == 1) {
		for(int i=0;i<3;++i) q1[i]=qc[i];
		for(int i=0;i<2;++i) s1[i]=sc[i];
		t1=tc;f1=fc;
		city1=cityc;
		setLL(1);
	} else {
		for(int i=0;i<3;++i) q2[i]=qc[i];
		for(int i=0;i<2;++i) s2[i]=sc[i];
		t2=tc;f2=fc;
		city2=cityc;
		setLL(2);
	}
	for(int i=0;i<3;++i) qc[i]=0;
	for(int i=0;i<2;++i) sc[i]=0;
	calcFlag =0;
}
//セットボックスで変更
public void setPc() {
	// Row 0 is a placeholder and is ignored. The last row opens the option dialog instead of
	// setting a city.
	int idx=cbCity.getSelectedIndex();
	if(idx == 0) return;
	if(idx == cbCity.getItemCount()-1) {
		String buf=JOptionPane.showInputDialog(pf
						,"current setting:\n"
						+" stepMode = "+stepMode +"\n"
						+" thoretical orbit : "+theory+"\n"
						+" rungeMode = "+rungeMode+"\n"
						+"------------------------\n"
						+"s: step実行 ON/OFF\n"
						+"t: theoretical orbit ON/OFF\n"
						+"0- 3: Runge-Kutta method(3:best)\n"
						,"option parameter",JOptionPane.QUESTION_MESSAGE);
		if(buf == null) return;
		// "s" toggles step mode, "t" toggles the theory curve, and "0".."3" select the Runge-Kutta
		// variant; other input changes nothing.
		if(buf.equals("S") || buf.equals("s")) stepMode=1-stepMode;
		if(buf.equals("T") || buf.equals("t")) {
			if(theory.equals("Yes")) theory="No"; 
			else theory="Yes";
		}
		if(buf.equals("0")) rungeMode=0;
		if(buf.equals("1")) rungeMode=1;
		if(buf.equals("2")) rungeMode=2;
		if(buf.equals("3")) rungeMode=3;
		// Setting row 0 fires another item event, which returns at once.
		cbCity.setSelectedIndex(0);
		return;
	}
    int td1d=Integer.parseInt(cityData[idx][1]);
    int td1m=Integer.parseInt(cityData[idx][2]);
    int td2d=Integer.parseInt(cityData[idx][3]);
    int td2m=Integer.parseInt(cityData[idx][4]);
    // Negative degrees subtract the minutes, as in getPos2.
    if(td1d>=0) tc=(td1d+td1m/60.0)*Math.PI/180.0;
    else	    tc=(td1d-td1m/60.0)*Math.PI/180.0;
    if(td2d>=0) fc=(td2d+td2m/60.0)*Math.PI/180.0;
    else	    fc=(td2d-td2m/60.0)*Math.PI/180.0;
    qc =calcPos(tc, fc);
    sc =convGtoS(qc);
    cityc=cityData[idx][0];

}
// 打上げセッティング
public void setSatC() {
	// u1 is the local east unit vector at P1, u2 the local up, and u3 = u2 × u1 the local north.
	// ax is east turned by ang1 toward north, ay is 90° further, and az = ax × ay works out to u2.
	// So ang1 = 0 launches east, ang1 = 90 north.
	double[] u1=new double[3];
	double[] u2=new double[3];
	double[] u3=new double[3];
	// 赤道面
	ua=t1;
	va=f1;
	double su=Math.sin(ua);
	double cu=Math.cos(ua);
	double sv=Math.sin(va);
	double cv=Math.cos(va);
	u1[0]=-su   ;u1[1]=cu   ;u1[2]=0;
	u2[0]=cv*cu ;u2[1]=cv*su;u2[2]=sv;
	u3=vepd(u2,u1);
	// 軌道面
	double sa1=Math.sin(ang1*Math.PI/180.0);
	double ca1=Math.cos(ang1*Math.PI/180.0);
	ax[0]=u1[0]*ca1+u3[0]*sa1;ax[1]=u1[1]*ca1+u3[1]*sa1;ax[2]=u1[2]*ca1+u3[2]*sa1;
	ay[0]=-u1[0]*sa1+u3[0]*ca1;ay[1]=-u1[1]*sa1+u3[1]*ca1;ay[2]=-u1[2]*sa1+u3[2]*ca1;
	az=vepd(ax,ay);
}
//ズーム倍率の下限
public void setSC1() {
	// Zoom never goes below 100 percent.
	if(zm < 100) zm=100;
}
/**
 * ez is the unit direction of the viewer at longitude alpha and elevation beta. ex is the
 * horizontal vector 90° east of it, and ey = ez × ex is screen up. With beta = 90 the view is from
 * above the north pole.
 */
public void setSC2() {
	//視点の単位ベクトルを設定する
	double a0=alpha*Math.PI/180.0;
	double b0=beta*Math.PI/180.0;
	double su=Math.sin(a0);
	double cu=Math.cos(a0);
	double sv=Math.sin(b0);
	double cv=Math.cos(b0);
	ex[0]=-su;ex[1]=cu;ex[2]=0;
	ez[0]=cv*cu;ez[1]=cv*su;ez[2]=sv;
	ey=vepd(ez,ex);
}
//補助表示
public void setToolTip() {
	// Hover texts for the launch controls and map toggles.
	btnP1 .setToolTipText("地図or地球儀上で指示されている点Pcを地点1(P1)に設定");
	labDelTh.setToolTipText("運動方程式を解くときの時間の刻み：１～１００秒");
	btnCal.setToolTipText("衛星打上げ＆軌道描画");
	chk1  .setToolTipText("世界地図を地球儀上にマッピング");
	chk2  .setToolTipText("未チェック時は地軸周りの回転、チェック時は俯角変更");
}
//・・・・・・・・・・・・・・・・・・・・・・
public double[] vepd(double[] v1,double[] v2) {
    double[] w=new double[3];
    //
    w[0]=v1[1]*v2[2]-v1[2]*v2[1];
    w[1]=v1[2]*v2[0]-v1[0]*v2[2];
    w[2]=v1[0]*v2[1]-v1[1]*v2[0];
    return w;
}
/**
 * Dot product.
 */
public double vipd(double[] v1,double[] v2) {
    return v1[0]*v2[0]+ v1[1]*v2[1]+v1[2]*v2[2];
}
/**
 * Euclidean length.
 */
public double vlen(double[] v1) {
    return Math.sqrt(v1[0]*v1[0]+v1[1]*v1[1]+v1[2]*v1[2]);
}
/**
 * Distance between two points.
 */
public double vlen(double[] v1,double[] v2) {
    return Math.sqrt((v1[0]-v2[0])*(v1[0]-v2[0])
                    +(v1[1]-v2[1])*(v1[1]-v2[1])
                    +(v1[2]-v2[2])*(v1[2]-v2[2])
                    );
}
/**
 * Scales v1 to unit length in place and returns its previous length.
 */
public double vnrm(double[] v1) {
    double len=Math.sqrt(v1[0]*v1[0]+v1[1]*v1[1]+v1[2]*v1[2]);
    for(int i=0;i<3;++i) v1[i]/=len;
    return len;
}
}
