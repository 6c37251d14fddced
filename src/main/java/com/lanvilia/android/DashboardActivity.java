/*
 * Shows the user's dream statistics as a pull-to-refresh list of cards, some with charts. onCreate
 * starts and binds DreamService and registers a broadcast receiver. When the service connects, or
 * when it broadcasts that new data has arrived, updateDashboard reads dreams, dashboard and stats,
 * and substitutes a bundled sample dashboard when the user has no dreams. loadMenuList then picks
 * the card layouts to show and builds a new MenuAddDreamListAdapter. The adapter's constructor
 * precomputes all chart data, and its getView fills one card per position. Expanded-card state
 * lives in viewVisible, and demo mode lives in firstAccessMode; both are read by getView.
 */
package com.lanvilia.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.lanvilia.chart.DreamColorsChart;
import com.lanvilia.chart.DreamLineChart;
import com.lanvilia.chart.DreamPieChart;
import com.lanvilia.design.DrawableManager;
import com.lanvilia.design.TextViewPlus;
import com.lanvilia.gson.Dashboard;
import com.lanvilia.gson.DashboardEmotionsData;
import com.lanvilia.gson.DashboardGenericsData;
import com.lanvilia.gson.DashboardPeopleData;
import com.lanvilia.gson.DashboardSymbolsData;
import com.lanvilia.gson.DashboardThemesData;
import com.lanvilia.gson.Dreams;
import com.lanvilia.gson.FacebookFriends;
import com.lanvilia.gson.Stats;
import com.lanvilia.libs.DreamTime;
import com.lanvilia.libs.Util;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the bound service, the last dashboard snapshot and the adapter built from it; every card
 * is rebuilt from these fields each time loadMenuList runs.
 */
public class DashboardActivity extends GeneralActivity {
	private MenuAddDreamListAdapter adapter;
	private PullToRefreshListView menuListView;
	private Context context;
	private DrawableManager drawableManager;
	/**
	 * Loaded once in onCreate and used by the inner adapter for every dynamically created
	 * TextView; LanviliaFont renders icon glyphs rather than letters.
	 */
	private Typeface HelveticaNeueLTStdThCn,HelveticaNeueLTStdBd,HelveticaNeueLTStdLtCn,HelveticaNeueLTStdMdCn,LanviliaFont;
	private Dashboard dashboard;
	private ArrayList<Dreams> dreamsList;
	private Stats stats;
	/**
	 * Layout id of the card whose contents panel is expanded; the default 0 matches no card, so
	 * all cards start collapsed.
	 */
	private int viewVisible;
	private DreamService dreamService;
	/**
	 * True while the screen shows the bundled sample dashboard, which happens when the user has no
	 * dreams; it dims the cards, disables their clicks and swaps the chart and stats cards for a
	 * welcome card.
	 */
	private boolean firstAccessMode=false;
	/**
	 * Two indexes over the same friends, one keyed by name and one by ID, so that a people tag can
	 * be resolved by either; entries are only added or replaced, never removed.
	 */
	private Map<String, FacebookFriends> facebookFriendsMapByNames=new HashMap<String, FacebookFriends>();
	private Map<String, FacebookFriends> facebookFriendsMapByIDs=new HashMap<String, FacebookFriends>();

	/**
	 * Listens for the service's broadcasts; registered in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver broadcastReceiver=new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent) {

			// Other broadcasts on the same action are ignored; only the completion signal triggers
			// a rebuild.
			if(intent.hasExtra("all_data_updated"))
			{
				// La descarga en segundo plano ya terminó. Actualizar dashboard
				menuListView.onRefreshComplete();
				// updateDashboard must run before loadMenuList, because the adapter constructor
				// reads dashboard, stats, dreamsList and firstAccessMode.
				updateDashboard();
				loadMenuList();
			}
		}
	};

	/**
	 * Until onServiceConnected runs, dreamService is null, which is why loadMenuList checks for
	 * it.
	 */
	private ServiceConnection dreamServiceConnection = new ServiceConnection() 
	{ 

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) 
		{
			// The binder is assumed to be DreamService's own binder type; a binder of any other
			// type would make this cast throw.
			dreamService = ((DreamService.DreamServiceBinder) binder).getService(); 
			updateDashboard();
			loadMenuList();
		} 
		@Override
		public void onServiceDisconnected(ComponentName className) 
		{
		} 
	};

	/** Actualiza los datos del dashboard. Si el usuario no tiene sueños, cargará una muestra GSON de
	 * un usuario genérico
	 */
	private void updateDashboard()
	{

		// Refreshes dreamsList, dashboard, stats and firstAccessMode from the service, replacing
		// the dashboard with the first element of the asset's JSON array when the user has no
		// dreams.
		Dreams[] dreamArray=dreamService.getDreamlist();

		// Wraps the array in a new ArrayList so later code can use size and get.
		dreamsList=new ArrayList<Dreams>(Arrays.asList(dreamArray));

		dashboard=dreamService.getDashboard();
		stats=dreamService.getDashboardStats();
		// Reset on every call, so demo mode ends as soon as a refresh returns real dreams.
		firstAccessMode=false;

		// Si el usuario no tiene sueños, démosle un dashboard sample para poder mostrarle la maravilla del LanviLia!
		if (dashboard.getDreamsCount() <=0 | dreamsList.size() <=0)
		{
			// Only the dashboard is replaced by the sample; stats and dreamsList still come from
			// the service, so the line chart and stats card use real data, and stats is hidden
			// anyway in this mode.
			firstAccessMode=true;
			AssetManager am =getAssets();
			try {
			    InputStream is = am.open("default_dashboard");

			    // Reads the whole asset into one buffer sized from available(), then decodes it
			    // with the platform default charset.
			    int size = is.available();
			    byte[] buffer = new byte[size];
			    is.read(buffer);
			    is.close();

			    // Convertir el string JSON en un objeto
			    Gson gson=new Gson();    
			    // The asset holds a JSON array of dashboards; only the first element is used.
			    dashboard= gson.fromJson(new String(buffer),Dashboard[].class)[0];

			} catch (IOException e) {
			    // If the sample cannot be read, this screen closes and the add-dream screen opens
			    // instead, without a transition animation.
			    finish();
				Toast.makeText(getApplicationContext(), "There are no dreams, please add one", Toast.LENGTH_SHORT).show();

				Intent addDreamActivity=new Intent(getApplicationContext(),AddDreamActivity.class);
				addDreamActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(addDreamActivity);
			}


		}	
	}

	/**
	 * Maneja la selección de botones de la barra de Acciones
	 */

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Selecting the dashboard entry while already on the dashboard does nothing and reports
		// the item as not handled; every other item goes to the base class.
		switch (item.getItemId()) {
		case R.id.menu_dashboard: 
			return false;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Método llamado cuando la actividad se crea por primera vez
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate, so the flag is already set when the base class sets itself
		// up.
		disableExitAnimation(true);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dashboard);	
		context=getApplicationContext();
		menuListView = (PullToRefreshListView)this.findViewById(R.id.menu_list);
		// A cache colour hint of 0 (transparent) keeps the list background from being painted over
		// while it scrolls.
		menuListView.getRefreshableView().setCacheColorHint(0);
		// A pull asks the service to refresh its data; the spinner is stopped later by the
		// broadcast receiver, not here.
		menuListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Do work to refresh the list here.
				dreamService.updateAllData(true, true, false, false);
			}
		});

		// The dashboard is the top-level screen, so the home and up affordances are turned off.
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(false);

		// Typeface
		HelveticaNeueLTStdThCn = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStdThCn.ttf");
		LanviliaFont=Typeface.createFromAsset(getAssets(), "lanvilia_icons.ttf");
		HelveticaNeueLTStdBd = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStdBd.ttf");
		HelveticaNeueLTStdLtCn = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStdLtCn.ttf");
		HelveticaNeueLTStdMdCn = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStdMdCn.ttf");
		// Loads Facebook avatars into ImageViews for the people card.
		drawableManager = new DrawableManager(context);

		// Obtener el servicio de descarga de dreams

		Intent service = new Intent(getApplicationContext(), DreamService.class);
		// Starting the service as well as binding it keeps it running after this activity unbinds
		// in onDestroy.
		startService(service);
		// BIND_AUTO_CREATE creates the service if needed; the first data load happens in
		// onServiceConnected, not here.
		bindService(service, dreamServiceConnection, Context.BIND_AUTO_CREATE);
		Log.d("DashboardActivity","Binding service");

		// Ponerse en escucha cuando el servicio termine de descargar los datos

		registerReceiver(broadcastReceiver, new IntentFilter("LanviLia"), Manifest.permission.SERVICE_BROADCAST, null);	

		// Iniciar servicio que envíe los sueños en segundo plano si hay algún sueño pendiente

		UploadService.uploadDreamWhenConnected(this, null);
	}

	@Override
	protected int getActionBarLayoutId() {
		return R.layout.actionbar_dashboard;
	}

	@Override
	public void onActionBarButtonClick(View view) {
		// The add button opens the add-dream screen; any other action bar view goes to the base
		// class.
		if (view.getId() == R.id.btn_add)  {	
			launchAddDreamActivity();	
		}
		else
			super.onActionBarButtonClick(view);
	}
	
	/**
	 * Carga el Pull to Refresh ListView con los datos del dashboard
	 */

	public void loadMenuList()
	{
		// Does nothing until the service is bound, so early calls cannot reach a null
		// dreamService.
		if(dreamService!=null)
		{
			// Generar mapa con datos extraídos de facebook

			for (FacebookFriends f :  dreamService.getFacebookFriends())
			{
				// Filled before the adapter is built, because getView reads these maps when it
				// draws the people card.
				facebookFriendsMapByNames.put(f.getName(),f);
				facebookFriendsMapByIDs.put(f.getID(),f);
			}
			
			// Elementos a mostrar en el listado
					
			ArrayList<Integer> listMenuItem=new ArrayList<Integer>();

			// The list order is fixed: header card (chart or welcome), mood, then optional cards,
			// then role, then optional weirdness, topics and stats.
			if(!firstAccessMode)
				listMenuItem.add(R.layout.listitem_dashboard_chart);
			else // Si el usuario no tiene sueños, mostrar modo especial de dashboard demo
				listMenuItem.add(R.layout.listitem_dashboard_firstaccess);
			
			// Mood and role cards are always present, even when their totals are zero.
			listMenuItem.add(R.layout.listitem_dashboard_mood);

			if(dashboard.getDreamsColors().getTotal() > 0)
				listMenuItem.add(R.layout.listitem_dashboard_color);

			if(dashboard.getDreamsEmotions().getTotal() > 0)
				listMenuItem.add(R.layout.listitem_dashboard_emotions);

			// One tags card serves both generic tags and symbols, so it is shown when either has
			// entries.
			if(dashboard.getDreamsGenerics().getTotal() + dashboard.getDreamsSymbols().getTotal() > 0)
				listMenuItem.add(R.layout.listitem_dashboard_tags);

			if(dashboard.getDreamsPeople().getTotal() > 0)
				listMenuItem.add(R.layout.listitem_dashboard_people);

			if(dashboard.getDreamsBodyPresence().getTotal() > 0)
				listMenuItem.add(R.layout.listitem_dashboard_bodypresence);

			listMenuItem.add(R.layout.listitem_dashboard_role);

			if(dashboard.getWeirdness().getTotal() > 0)
				listMenuItem.add(R.layout.listitem_dashboard_weirdness);

			if(dashboard.getThemes().getTotal() > 0)
				listMenuItem.add(R.layout.listitem_dashboard_topics); 

			// Stats are omitted in demo mode because they describe the real user, while the other
			// cards show sample data.
			if(!firstAccessMode)
				listMenuItem.add(R.layout.listitem_dashboard_stats);

			// ArrayAdapter is given a fixed array, so adding a card means rebuilding the adapter,
			// which every call here does.
			Integer[] list = new Integer[listMenuItem.size()];
			listMenuItem.toArray(list);

			// A new adapter is built on each load, so all chart data is recomputed from the
			// current dashboard.
			adapter = new MenuAddDreamListAdapter(DashboardActivity.this,list);
			menuListView.setAdapter(adapter);
		}
	}

	/**
	 * Clase para generar los elementos del Dashboard desde objeto Gson
	 * 
	 */

	public class MenuAddDreamListAdapter extends ArrayAdapter<Integer> {
		/**
		 * Both inflater fields hold the same inflater; one inflates the row shell and the other
		 * inflates the card placed inside it.
		 */
		private LayoutInflater listInflater;
		private LayoutInflater itemInflater;
		/**
		 * Overwritten on every getView call; the click listeners capture final locals instead of
		 * reading these fields.
		 */
		private View itemView;
		private View rowListView;
		/**
		 * Card layout ids indexed by list position; getView switches on these ids.
		 */
		private Integer[] listItemView;
		/**
		 * Accent colour shared by the largest pie segment, the first text row of each percentage
		 * card and the big percent text.
		 */
		private int primaryColor=Color.rgb(157, 232, 80);
		/**
		 * Scratch values shared between the constructor and getView; each block resets them before
		 * use, so their values never carry over from one block to another.
		 */
		private int col=0;
		private int count=0;
		private int color=0;
		private int percentValue=0;
		private AlphaAnimation alpha;
		private LinearLayout.LayoutParams lpRow;
		private LinearLayout.LayoutParams lpRowCn;
		private LinearLayout.LayoutParams fbLp;
		private RelativeLayout rowContainer;
		// Variables Emociones
		private DashboardEmotionsData[] emotionsList;
		// Variables Moods
		private int moodsTotal;
		/**
		 * Maps each mood label's string resource id to its percentage; getView sorts a copy of it
		 * for the mood card.
		 */
		private HashMap<Integer,Integer> moodsMap;
		/**
		 * Label and percent of the largest mood, worked out once in the constructor for the mood
		 * card's collapsed preview.
		 */
		private String previewMoodPercent;
		private String previewMoodLabel;
		// Variables Tags
		private DashboardGenericsData[] tagsGenericList;
		private DashboardSymbolsData[] tagsSymbolList;		
		// Variables People
		private DashboardPeopleData[] tagsPeopleList;
		// Variables Temas
		private DashboardThemesData[] themesList;
		// Variables Stats
		private String statsTotalDreams;
		/**
		 * Stats values are turned into strings once here so the stats card only has to set text.
		 */
		private String statsTotalDreamAveragePerWeek;
		private String statsgetTotalDreamiestWeekDay;
		private String statsgetTotalDreamiestMonth;
		// Variables Line Chart
		private List<DreamLineChart.DreamLineChartPoint> lineChartsPointList;
		private DreamLineChart lineChart;
		// Variables Colors Chart
		private DreamColorsChart colorChart;
		// Variables Body Presence Chart
		private List<DreamPieChart.DreamPieChartSegment> bodyPresenceSlicesList;				
		/**
		 * Percent per body-presence key; the iteration order of this map sets both the segment
		 * colours and which entry becomes the preview.
		 */
		private Map<String, Integer> bodyPresenceListMap;
		private DreamPieChart bodyPresencePieChart;
		// Variables Role Chart
		private int roleMain,roleNotMain;
		private List<DreamPieChart.DreamPieChartSegment> roleSlicesList;	
		private DreamPieChart rolePieChart;
		// Variables Weirdness Chart
		private List<DreamPieChart.DreamPieChartSegment> weirdnessSlicesList;
		private Map<String, Integer> weirdnessMap;
		private DreamPieChart weirdnessPieChart;

		/**
		 * Must be created after updateDashboard, because it reads the outer dashboard, stats and
		 * dreamsList and builds every chart up front so getView only has to draw them.
		 */
		public 	MenuAddDreamListAdapter(Activity context,Integer[] list) {          
			super(context, R.layout.list_dashboard, list);
			listItemView=list;

			listInflater=LayoutInflater.from(context);
			itemInflater=listInflater;

			lpRow =	new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// setMargins takes raw pixels, so these margins do not scale with screen density,
			// unlike fbLp, which converts from dp.
			lpRow.setMargins(25, 0, 15, 0);

			lpRowCn =	new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The negative top margin pulls each percentage row up so the stacked rows sit
			// tighter.
			lpRowCn.setMargins(20, -10, 15, 0);

			// Facebook avatars are 33dp squares, offset 6dp from the left and top.
			fbLp=new LinearLayout.LayoutParams((int)Util.dp2px(33, context),(int)Util.dp2px(33, context));
			fbLp.setMargins((int)Util.dp2px(6, context), (int)Util.dp2px(6, context), 0 ,0);

			// Obtener el alto y ancho del dispositivo
			DisplayMetrics metrics=getResources().getDisplayMetrics();
			// Charts are sized from the screen width in pixels; the line chart uses the full
			// width.
			int widPx=metrics.widthPixels;
			int heightPixels=metrics.heightPixels;	

			// Variables Emociones
			emotionsList=dashboard.getDreamsEmotions().getData();

			// Variables Mood
			moodsTotal = dashboard.getDreamsMoods().getTotal();
			// Each percentage is computed by the mood data object against the mood total.
			int goodPercentVal=dashboard.getDreamsMoods().getData().getGoodPercent(moodsTotal);
			int neutralPercentVal=dashboard.getDreamsMoods().getData().getNeutralPercent(moodsTotal);
			int badPercentVal=dashboard.getDreamsMoods().getData().getBadPercent(moodsTotal);

			// Obtener mood predominante
			moodsMap=new HashMap<Integer, Integer>();
			moodsMap.put(R.string.label_dashboard_agreable, goodPercentVal);
			moodsMap.put(R.string.label_dashboard_neutral, neutralPercentVal);
			moodsMap.put(R.string.label_dashboard_disagreable, badPercentVal);

			// Exactly one branch always runs; ties go to good first, then neutral, then bad. For
			// example, good 40, neutral 40 and bad 20 selects good with 40.
			if(goodPercentVal >= badPercentVal & goodPercentVal >= neutralPercentVal)
			{
				previewMoodPercent=String.valueOf(goodPercentVal);
				previewMoodLabel=context.getString(R.string.label_dashboard_agreable);
			}
			else if(neutralPercentVal >= badPercentVal & neutralPercentVal >= goodPercentVal)
			{
				previewMoodPercent=String.valueOf(neutralPercentVal);
				previewMoodLabel=context.getString(R.string.label_dashboard_neutral);
			}
			else if(badPercentVal >= goodPercentVal & badPercentVal >= neutralPercentVal)
			{
				previewMoodPercent=String.valueOf(badPercentVal);
				previewMoodLabel=context.getString(R.string.label_dashboard_disagreable);
			}

			// Variables Tags
			tagsGenericList=dashboard.getDreamsGenerics().getData();
			tagsSymbolList=dashboard.getDreamsSymbols().getData();

			// Variables People
			tagsPeopleList=dashboard.getDreamsPeople().getData();

			// Variables Temas
			themesList=dashboard.getThemes().getData();

			// Variables Stats
			statsTotalDreams=String.valueOf(stats.getTotalDreams());
			statsTotalDreamAveragePerWeek=String.valueOf(stats.getTotalDreamAveragePerWeek());
			statsgetTotalDreamiestWeekDay=stats.getTotalDreamiestWeekDay();
			statsgetTotalDreamiestMonth=stats.getTotalDreamiestMonth();

			// The literal "unknown" is shown as is; any other value is treated as an ISO time and
			// turned into an upper-case month and year.
			if(!statsgetTotalDreamiestMonth.equals("unknown"))
				statsgetTotalDreamiestMonth=DreamTime.getMonthAndYearFromISOTime(statsgetTotalDreamiestMonth).toUpperCase();

			// Generar los puntos de la linea de sueños x calidad
			int lineChartWidth=widPx;
			int lineChartHeight=Util.dp2px_round(160, context);
			int margin=Util.dp2px_round(15,context);

			// At most the first 10 dreams are plotted, and fewer when the list is shorter; with no
			// dreams, no points are added.
			int pCount=10;

			if(dreamsList.size() < pCount)
				pCount=dreamsList.size();

			// Calcular el salto según cantidad de puntos y tamaño del gráfico
			int xStep=0;
			// With 1 or 2 points, each mood step is half the usable height; with more points, the
			// height is divided into pCount-1 steps.
			int yStep=(lineChartHeight-margin*2)/2;

			// Points are spread evenly across the width between the margins. For example, a width
			// of 1080 px, a 45 px margin and 5 points give xStep (1080-90)/4 = 247; a single point
			// keeps xStep 0.
			if(pCount > 1)
				xStep=(lineChartWidth-margin*2) / (pCount-1);

			if(pCount > 2)
				yStep=(lineChartHeight-margin*2) / (pCount-1);

			// Calcular minima y maxY para centrar en eje Y

			int mpY=margin;
			int maxY=0;
			int minY=0;

			// Walks from index pCount-1 down to 0, so the dream at index pCount-1 is the leftmost
			// point. A good mood raises the level by yStep, a bad mood lowers it, and any other
			// mood leaves it unchanged.
			for(int i=pCount-1;i >=0 && i < dreamsList.size(); i--)
			{
				if(dreamsList.get(i).getMood().equals("good"))				
					mpY+=yStep;

				if(dreamsList.get(i).getMood().equals("bad"))
					mpY-=yStep;

				if(mpY > maxY)
					maxY=mpY;

				if(mpY < minY)
					minY=mpY;
			}

			int pX=margin;
			int pY=margin;

			// minY starts at 0, so this branch runs whenever margin is not negative; pY becomes
			// 2*margin plus the depth of the lowest dip. For example, margin 45 and minY 0 give pY
			// 90.
			if(minY <= margin)
			{
				pY+=Math.abs(minY)+pY;
			}

			// If the walk would pass the usable height, the start level is pulled back by the
			// overflow. For example, with height 480 and margin 45, a maxY of 420 lowers pY by
			// 420-480+90 = 30.
			if(maxY >= lineChartHeight -(margin*2) )
			{
				pY-= Math.abs(maxY) - lineChartHeight + (margin*2) ; 
			}

			// Calcula la posición final x,y de los puntos
			lineChartsPointList=new ArrayList<DreamLineChart.DreamLineChartPoint>();

			// Second pass: repeats the same walk from the adjusted start and emits one point per
			// dream. For example, moods good, good, bad with yStep 97 from pY 90 give y values
			// 187, 284 and 187.
			for(int i=pCount-1;i >=0 && i < dreamsList.size(); i--)
			{
				if(dreamsList.get(i).getMood().equals("good"))
				{
					pY+=yStep;
				}

				if(dreamsList.get(i).getMood().equals("bad"))
				{
					pY-=yStep;
				}

				// Each point has a 7dp radius and takes the dream's average colour.
				lineChartsPointList.add(new DreamLineChart.DreamLineChartPoint(pX,pY, Util.dp2px_round(7, context) ,
						dreamsList.get(i).getAverageColor()));

				pX+=xStep;
			}

			// Crear el gráfico
			lineChart= new DreamLineChart(lineChartWidth,lineChartHeight);
			lineChart.setDataPoints(lineChartsPointList);
			lineChart.setConnectionLineStroke(Util.dp2px_round(4, context));
			lineChart.createChart();

			// Generar valores para gráfica de COLORES
			colorChart = new DreamColorsChart((int)(widPx*0.92),Util.dp2px_round(160, context));
			colorChart.setDataColumns(dashboard.getDreamsColors().getData(),dashboard.getDreamsColors().getTotal());
			colorChart.createChart();
			
			bodyPresenceSlicesList=new ArrayList<DreamPieChart.DreamPieChartSegment>();			
			// The body-presence data is converted into percentages of its total; getView repeats
			// this call for its text rows.
			bodyPresenceListMap=dashboard.getDreamsBodyPresence().getData().getOrderedPercentList(dashboard.getDreamsBodyPresence().getTotal());

			percentValue=0;
			color=0;
			col=0;

			// The first entry gets primaryColor, and later entries get greys that lighten by 60
			// per step: 90, 150, 210. Zero-percent entries get no slice but still use up a grey,
			// so slice colours stay in step with the text rows that getView builds.
			for (Map.Entry<String, Integer> entry : bodyPresenceListMap.entrySet()) 
			{
				percentValue=entry.getValue();

				if(col==0)
				{
					color=primaryColor;
					col=30;
				}
				else
					color=Color.rgb(col, col, col);

				if(percentValue > 0)
					bodyPresenceSlicesList.add(new DreamPieChart.DreamPieChartSegment(percentValue,color));

				col+=60;
			}

			// Creación de la gráfica de Body Presence
			int pieChartSize=(int)(widPx*0.64);
			int pieChartTextSize=(int)Util.dp2px(62, context);

			bodyPresencePieChart=new DreamPieChart(pieChartSize, pieChartSize);
			bodyPresencePieChart.drawBiggerPercent(true, primaryColor,pieChartTextSize,
					HelveticaNeueLTStdBd, HelveticaNeueLTStdLtCn);
			bodyPresencePieChart.setDataSegments(bodyPresenceSlicesList);		
			bodyPresencePieChart.createChart();

			// Generar valores para gráfica de ROLES			
			roleMain = dashboard.getDreamsRole().getData().getMainPercent(dashboard.getDreamsCount());
			roleNotMain = dashboard.getDreamsRole().getData().getNotMainPercent(dashboard.getDreamsCount());

			roleSlicesList=new ArrayList<DreamPieChart.DreamPieChartSegment>();

			// The larger share always takes primaryColor and comes first; on a tie, main comes
			// first.
			if(roleMain >= roleNotMain)
			{
				roleSlicesList.add(new DreamPieChart.DreamPieChartSegment(roleMain,primaryColor));
				roleSlicesList.add(new DreamPieChart.DreamPieChartSegment(roleNotMain,Color.rgb(80, 80, 80)));
			}
			else
			{
				roleSlicesList.add(new DreamPieChart.DreamPieChartSegment(roleNotMain,primaryColor));
				roleSlicesList.add(new DreamPieChart.DreamPieChartSegment(roleMain,Color.rgb(80, 80, 80)));	
			}

			// Creación de la gráfica de Role		
			rolePieChart=new DreamPieChart(pieChartSize, pieChartSize);
			rolePieChart.drawBiggerPercent(true, primaryColor,pieChartTextSize,
					HelveticaNeueLTStdBd, HelveticaNeueLTStdLtCn);
			rolePieChart.setDataSegments(roleSlicesList);
			rolePieChart.createChart();

			// Generar valores para gráfica de WEIRDNESS

			weirdnessSlicesList=new ArrayList<DreamPieChart.DreamPieChartSegment>();
			// Same colour scheme as body presence but with a step of 45, giving greys 75, 120, 165
			// and 210 after the primary-coloured first entry.
			weirdnessMap=dashboard.getWeirdness().getData().getOrderedPercentList(dashboard.getWeirdness().getTotal());

			percentValue=0;
			color=0;
			col=0;

			for (Map.Entry<String, Integer> entry : weirdnessMap.entrySet()) 
			{
				percentValue=entry.getValue();

				if(col==0)
				{
					color=primaryColor;
					col=30;
				}
				else
					color=Color.rgb(col, col, col);

				if(percentValue > 0)
				weirdnessSlicesList.add(new DreamPieChart.DreamPieChartSegment(percentValue,color));

				col+=45;
			}

			// Creación de la gráfica de Weirdness
			weirdnessPieChart=new DreamPieChart(pieChartSize, pieChartSize);
			weirdnessPieChart.drawBiggerPercent(true, primaryColor,pieChartTextSize,
					HelveticaNeueLTStdBd, HelveticaNeueLTStdLtCn);
			weirdnessPieChart.setDataSegments(weirdnessSlicesList);
			weirdnessPieChart.createChart();

			// Este es animation para los cards cuando es modo first access
			alpha = new AlphaAnimation(0.4f, 0.4f);
			alpha.setDuration(0); 
			alpha.setFillAfter(true);
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {

			// Inflates a fresh row shell and card on every call and ignores the recycled view, so
			// the containers that the cases below add rows to always start empty.
			rowListView = listInflater.inflate(R.layout.list_dashboard, null);
			itemView = itemInflater.inflate(listItemView[position], null);

			// Only cards other than chart, stats and the welcome card have a preview/contents pair
			// that can be expanded.
			boolean notChartFlag=!listItemView[position].equals(R.layout.listitem_dashboard_chart);
			boolean notChartOrStatsFlag=notChartFlag & !listItemView[position].equals(R.layout.listitem_dashboard_stats);

			// Cambia las vistas entre Preview y Contents si el usuario tocó en alguna miniatura
			if(notChartOrStatsFlag & !listItemView[position].equals(R.layout.listitem_dashboard_firstaccess))
			{
				final View previewView=itemView.findViewById(R.id.preview);
				final View contentsView=itemView.findViewById(R.id.contents);

				// Si estamos en modo First Access, ningún botón está activo
				if(firstAccessMode)
				{
					// desactivar elemento del list
					itemView.startAnimation(alpha);
					// In demo mode the card is dimmed and its preview never gets a click listener,
					// so it cannot expand.
					itemView.setClickable(false);
					previewView.setClickable(false);
				}else
				{
					// Tapping a collapsed preview collapses every other visible card, expands this
					// one and records its layout id so the expansion survives redraws.
					previewView.setOnClickListener( new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							// Only visible children are scanned, because the ListView only holds
							// views for the rows on screen.
							if(!contentsView.isShown())
							{
								// Ocultar vista de todos los demás elementos
								for(int i=0; i < menuListView.getChildCount();i++)
								{
									View compView=menuListView.getChildAt(i).findViewById(R.id.contents);

									if (compView != null) {
										if (compView.isShown()) {
											compView.setVisibility(View.GONE);
										}
									}										
								}						

								contentsView.setVisibility(View.VISIBLE);
								// Stored before notifyDataSetChanged, so that the redraw calls
								// getView again and restores this card as expanded.
								viewVisible=listItemView[position];

								notifyDataSetChanged();
								
								// El primer elemento del list es el chart
								menuListView.getRefreshableView().setSelection(position+1);		
							}
						}
					}); 
				}

				// Si la vista está visible, restaurar la vista visible si nos devolvimos a la página de inicio
				if(viewVisible == listItemView[position])
				{
					// Restores the expanded state for the recorded card, since every getView call
					// inflates the card collapsed.
					previewView.setVisibility(View.GONE);
					contentsView.setVisibility(View.VISIBLE);
				}
			}

			// Genera los objetos View adicionales para cada tipo de cuadro

			switch (listItemView[position])
			{
			// The header chart has no preview panel; tapping it collapses whatever card is
			// expanded.
			case R.layout.listitem_dashboard_chart:
				View imageView = itemView.findViewById(R.id.lineDreamChart);
				lineChart.drawChart((ImageView)imageView);				

				// Establecer un click listener para que minimizar el preview
				imageView.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Ocultar vista de todos los demás elementos
						for(int i=0; i < menuListView.getChildCount();i++)
						{
							View compView=menuListView.getChildAt(i).findViewById(R.id.contents);

							if (compView != null) {
								if (compView.isShown()) {
									compView.setVisibility(View.GONE);
								}
							}										
						}
						
						// listItemView[0] is the chart layout, which the restore check in getView
						// never compares against, so after the redraw no card is expanded.
						viewVisible=listItemView[0];

						notifyDataSetChanged();
						
						// El primer elemento del list es el chart
						menuListView.getRefreshableView().setSelection(1);		
					}
				});

				break;
			case R.layout.listitem_dashboard_emotions:

				// Up to 7 emotions are listed, in array order. The text grey starts at 30 and
				// grows by 30 while below 200: 30, 60, ..., 180, 210.
				col=30;

				for(int i=0;i<7 && i < emotionsList.length; i++)
				{
					LinearLayout emotionRow = new LinearLayout(context);
					emotionRow.setOrientation(LinearLayout.HORIZONTAL);
					emotionRow.setLayoutParams(lpRow);

					TextView emotionName =new TextView(context);
					emotionName.setTypeface(HelveticaNeueLTStdThCn);
					emotionName.setTextSize(40);
					// Upper-cases the first letter and adds a trailing space so the icon glyph
					// that follows is separated from the name; an empty name would make substring
					// throw.
					emotionName.setText( 
							new StringBuilder(String.valueOf(emotionsList[i].getName().substring(0, 1).toUpperCase()))
							.append(emotionsList[i].getName().substring(1)).append(" ")
							.toString());

					emotionName.setTextColor(Color.rgb(col, col, col));
					emotionRow.addView(emotionName);

					// The icon glyph is optional; emotions without one show the name only.
					if(emotionsList[i].getIcoCharacter() !=null )
					{
						TextView emotionIco =new TextView(context);
						emotionIco.setTypeface(LanviliaFont);
						emotionIco.setTextSize(32);

						emotionIco.setText( emotionsList[i].getIcoCharacter() );

						emotionIco.setTextColor(Color.rgb(col, col, col));
						emotionRow.addView(emotionIco);		
					}

					((LinearLayout)itemView.findViewById(R.id.emotions)).addView(emotionRow);

					// The first emotion is also copied into the collapsed preview, with the same
					// colour.
					if(i==0)/* PREVIEW */
					{
						// Creación del nombre para el label de Preview
						TextView emotionNamePreview =new TextView(context);
						emotionNamePreview.setTypeface(HelveticaNeueLTStdThCn);
						emotionNamePreview.setTextSize(40);					
						emotionNamePreview.setText( 
							new StringBuilder(String.valueOf(emotionsList[i].getName().substring(0, 1).toUpperCase()))
									.append(emotionsList[i].getName().substring(1)).append(" ")
									.toString());

						emotionNamePreview.setTextColor(Color.rgb(col, col, col));
						((LinearLayout)itemView.findViewById(R.id.preview_emotions)).addView(emotionNamePreview);							

						if(emotionsList[i].getIcoCharacter() !=null )
						{
							// Creación del nombre del Ico para el label de Preview
							TextView emotionIcoPreview =new TextView(context);
							emotionIcoPreview.setTypeface(LanviliaFont);
							emotionIcoPreview.setTextSize(32);
							emotionIcoPreview.setText( emotionsList[i].getIcoCharacter() );

							emotionIcoPreview.setTextColor(Color.rgb(col, col, col));
							((LinearLayout)itemView.findViewById(R.id.preview_emotions)).addView(emotionIcoPreview);							
						}
					}

					if(col < 200)
						col+=30;

				}

				break;				
			case R.layout.listitem_dashboard_mood:

				// Fills three slots in descending order of percentage by repeatedly taking the
				// largest value left in a copy of moodsMap.
				int[] moodValues ={0,0,0};
				int[] moodLabels ={0,0,0};
				int pos=0;

				// Ordenar el moodsMap por sus valores de forma descendente

				Map<Integer, Integer> temp = new HashMap<Integer, Integer>(moodsMap);
				Integer key = -1;

				// Each pass removes exactly one key, so the loop runs three times and pos stays
				// within the three slots.
				while (!temp.isEmpty()) {

					key=-1;
					int maxValueInMap=(Collections.max(temp.values()));

					for (Map.Entry<Integer, Integer> entry : temp.entrySet()) {
						// Integer is compared against int here, so the value is unboxed and
						// compared by number. On a tie, the last matching entry in HashMap order
						// wins this pass and the other tied entry fills the next slot.
						if (entry.getValue() == maxValueInMap) {

							moodValues[pos]=entry.getValue();
							moodLabels[pos]=entry.getKey();
							key=entry.getKey();
						}
					}

					temp.remove(key);
					pos++;
				}


				// Porciento mood con mayor porciento de sueños registrados
				((TextView)itemView.findViewById(R.id.dash_mood_agreable_label)).setText(
						getString(moodLabels[0]));

				((TextView)itemView.findViewById(R.id.dash_mood_agreable_percent)).setText(
						Integer.valueOf(moodValues[0]).toString());

				// Porciento mood con segundo mayor porciento de sueños registrados
				((TextView)itemView.findViewById(R.id.dash_mood_neutral_label)).setText(
						getString(moodLabels[1]));

				((TextView)itemView.findViewById(R.id.dash_mood_neutral_percent)).setText(
						Integer.valueOf(moodValues[1]).toString());

				// Porciento mood con tercer mayor porciento de mood de sueños registrados
				((TextView)itemView.findViewById(R.id.dash_mood_disagreable_label)).setText(
						getString(moodLabels[2]));

				((TextView)itemView.findViewById(R.id.dash_mood_disagreable_percent)).setText(
						Integer.valueOf(moodValues[2]).toString());


				// Este requiere agregar el label y porciento de preview de acuerdo al mood predominante.						
				((TextView)itemView.findViewById(R.id.preview_mood_percent)).setText(previewMoodPercent);
				((TextView)itemView.findViewById(R.id.preview_mood_label)).setText(previewMoodLabel);

				break;
			
			case R.layout.listitem_dashboard_people:		
				// Shows at most personNewSize + 2 = 7 people, using the same grey scale as the
				// emotions card.
				int personNewSize=5;

				col=30;

				for(int i=0;(i	< (personNewSize + 2) )&& i < tagsPeopleList.length; i++)
				{
					LinearLayout personRow = new LinearLayout(context);
					personRow.setOrientation(LinearLayout.HORIZONTAL);
					personRow.setLayoutParams(lpRow);

					// ucWord capitalises the name and adds a trailing space, and that space counts
					// toward the length limit below.
					String nameTemp=ucWord(tagsPeopleList[i].getName());
					TextView personName =new TextView(context);
					personName.setTypeface(HelveticaNeueLTStdThCn);
					personName.setTextSize(40);
					personName.setTextColor(Color.rgb(col, col, col));
					personRow.addView(personName);

					// Si este tag está asociado a una persona de facebook, añadir avatar y buscar
					// el nombre real en lugar de los nombres que el usuario pudo haber introducido
					
					if(tagsPeopleList[i].getType().equals("facebook-friend") | tagsPeopleList[i].getType().equals("facebookFriend"))
					{
						// For Facebook-linked tags, the stored tag name is tried first as a friend
						// ID and then as a friend name; a match replaces the displayed text with
						// the friend's real name.
						ImageView fbAvatar=new ImageView(context);
						
						FacebookFriends fb = facebookFriendsMapByIDs.get(tagsPeopleList[i].getName());
						FacebookFriends fbName = facebookFriendsMapByNames.get(tagsPeopleList[i].getName());

						if(fb !=null)
						{
							drawableManager.setDrawable(fb.getPicture(), fbAvatar);
							nameTemp=fb.getName();
						}
						else if(fbName !=null)
						{
							drawableManager.setDrawable(fbName.getPicture(), fbAvatar);
							nameTemp=fbName.getName();
						}

						// Sobreescribir el bitmap cargado
						fbAvatar.setImageResource(R.drawable.ico_tag_person);
						
						// The avatar image is added whether or not a matching friend was found.
						fbAvatar.setLayoutParams(fbLp);
						personRow.addView(fbAvatar);						
					}
					
					// Names up to 13 characters, trailing space included, are shown whole; longer
					// ones are cut to their first 11 characters plus "...". For example, a
					// 20-character name shows as 11 characters followed by "...".
					if(nameTemp.length()<=13)
						personName.setText(nameTemp);
					else
						personName.setText(new StringBuilder(nameTemp.substring(0,11)).append("...").toString());	

					((LinearLayout)itemView.findViewById(R.id.people)).addView(personRow);

					if(i==0)/* PREVIEW */
					{
						// Creación del nombre para el label de Preview
						TextView peopleNamePreview =new TextView(context);
						peopleNamePreview.setTypeface(HelveticaNeueLTStdThCn);
						peopleNamePreview.setTextSize(40);					
						// The preview shows the full name without truncation.
						peopleNamePreview.setText(nameTemp);						
						peopleNamePreview.setTextColor(Color.rgb(col, col, col));

						((LinearLayout)itemView.findViewById(R.id.preview_people)).addView(peopleNamePreview);
					}

					if(col < 200)
						col+=30;
				}

				break;				
			case R.layout.listitem_dashboard_bodypresence:

				// Recomputes the same ordered percentages the constructor used, so the text rows
				// line up with the pie slices.
				Map<String, Integer> listMap=dashboard.getDreamsBodyPresence().getData().getOrderedPercentList(dashboard.getDreamsBodyPresence().getTotal());

				count=0;
				percentValue=0;
				color=0;
				col=0;

				for (Map.Entry<String, Integer> entry : listMap.entrySet()) 
				{
					percentValue=entry.getValue();

					// Same colouring rule as the pie: primaryColor for the first entry, then greys
					// 90, 150, 210. Zero-percent entries still get a text row here.
					if(col==0)
					{
						color=primaryColor;
						col=30;
					}
					else
						color=Color.rgb(col, col, col);

					LinearLayout bodyPresenceRow = new LinearLayout(context);
					bodyPresenceRow.setOrientation(LinearLayout.HORIZONTAL);
					bodyPresenceRow.setLayoutParams(lpRowCn);

					TextView percent =new TextView(context);
					percent.setTypeface(HelveticaNeueLTStdMdCn);
					percent.setTextSize(40);					
					percent.setText(String.valueOf(percentValue));
					percent.setTextColor(color);					
					bodyPresenceRow.addView(percent);

					TextView text =new TextView(context);
					text.setTypeface(HelveticaNeueLTStdThCn);
					text.setTextSize(40);

					// Unrecognised keys produce a row whose label is empty, showing only the
					// number.
					String labelBodyPresence="";

					if (entry.getKey().equals("in"))
						labelBodyPresence="% I'm present";
					else if (entry.getKey().equals("out"))
						labelBodyPresence="% I'm not present";
					else if (entry.getKey().equals("part"))
						labelBodyPresence="% A part of me";
					else if (entry.getKey().equals("else"))
						labelBodyPresence="% In someone else";

					text.setText(labelBodyPresence);

					text.setTextColor(color);					
					bodyPresenceRow.addView(text);

					((LinearLayout)itemView.findViewById(R.id.bodyPresences)).addView(bodyPresenceRow);

					// The first entry in map order fills the collapsed preview.
					if(count==0)/* PREVIEW */
					{
						((TextView)itemView.findViewById(R.id.preview_bodypresence_percent)).setText(String.valueOf(percentValue));
						((TextView)itemView.findViewById(R.id.preview_bodypresence_label)).setText(labelBodyPresence);
					}

					col+=60;
					count++;
				}

				// Draws the bitmap that was prebuilt in the constructor.
				bodyPresencePieChart.drawChart((ImageView)itemView.findViewById(R.id.pieBodyDreamChart));

				break;
			case R.layout.listitem_dashboard_role:

				String fistRolePercent,fistRoleText,secondRolePercent,secondRoleText;

				// Text order matches the slice order from the constructor: the larger share first,
				// and Protagonist first on a tie.
				if(roleMain >= roleNotMain)
				{
					fistRolePercent=String.valueOf(roleMain);
					fistRoleText="% Protagonist";
					secondRolePercent=String.valueOf(roleNotMain);
					secondRoleText="% Not protagonist";
				}
				else
				{
					fistRolePercent=String.valueOf(roleNotMain);
					fistRoleText="% Not protagonist";
					secondRolePercent=String.valueOf(roleMain);		
					secondRoleText="% Protagonist";
				}

				((TextView)itemView.findViewById(R.id.dash_role_first_percent)).setText(fistRolePercent);
				((TextView)itemView.findViewById(R.id.dash_role_second_percent)).setText(secondRolePercent);

				((TextView)itemView.findViewById(R.id.dash_role_first_label)).setText(fistRoleText);
				((TextView)itemView.findViewById(R.id.dash_role_second_label)).setText(secondRoleText);

				// Creación de la gráfica de Role
				rolePieChart.drawChart((ImageView)itemView.findViewById(R.id.pieRoleDreamChart));


				/* PREVIEW */
				((TextView)itemView.findViewById(R.id.preview_role_percent)).setText(fistRolePercent);
				((TextView)itemView.findViewById(R.id.preview_role_label)).setText(fistRoleText);

				break;
			case R.layout.listitem_dashboard_weirdness:

				count=0;
				percentValue=0;
				color=0;
				col=0;

				// Iterates the same weirdnessMap the pie was built from, with the same 45-step
				// greys, so each row's colour matches its slice.
				for (Map.Entry<String, Integer> entry : weirdnessMap.entrySet()) 
				{
					percentValue=entry.getValue();

					if(col==0)
					{
						color=primaryColor;
						col=30;
					}
					else
						color=Color.rgb(col, col, col);

					LinearLayout weirdnessRow = new LinearLayout(context);
					weirdnessRow.setOrientation(LinearLayout.HORIZONTAL);
					weirdnessRow.setLayoutParams(lpRowCn);

					TextView percent =new TextView(context);
					percent.setTypeface(HelveticaNeueLTStdMdCn);
					percent.setTextSize(40);					
					percent.setText(String.valueOf(percentValue));
					percent.setTextColor(color);					
					weirdnessRow.addView(percent);

					TextView text =new TextView(context);
					text.setTypeface(HelveticaNeueLTStdThCn);
					text.setTextSize(40);

					// Keys outside the five known levels produce an empty label.
					String labelWeirdness="";

					if (entry.getKey().equals("very_high"))
						labelWeirdness="% Very high";
					else if (entry.getKey().equals("high"))
						labelWeirdness="% High";
					else if (entry.getKey().equals("medium"))
						labelWeirdness="% Medium";
					else if (entry.getKey().equals("low"))
						labelWeirdness="% Low";
					else if (entry.getKey().equals("very_low"))
						labelWeirdness="% Very low";

					text.setText(labelWeirdness);

					text.setTextColor(color);					
					weirdnessRow.addView(text);

					((LinearLayout)itemView.findViewById(R.id.weirdness)).addView(weirdnessRow);

					if(count==0)/* PREVIEW */
					{
						((TextView)itemView.findViewById(R.id.preview_weirdness_percent)).setText(String.valueOf(percentValue));
						((TextView)itemView.findViewById(R.id.preview_weirdness_label)).setText(labelWeirdness);
					}

					col+=45;
					count++;
				}

				weirdnessPieChart.drawChart((ImageView)itemView.findViewById(R.id.pieWeirdnessDreamChart));

				break;
			case R.layout.listitem_dashboard_color:

				// Both the chart and the top colour name come from the dashboard; the name is
				// drawn in the colour itself.
				colorChart.drawChart((ImageView)itemView.findViewById(R.id.colorsDreamChart));
				((TextView)itemView.findViewById(R.id.dash_color_name)).setText(dashboard.getDreamsColors().getTopColorName());
				((TextView)itemView.findViewById(R.id.dash_color_name)).setTextColor(dashboard.getDreamsColors().getTopColor());

				/* PREVIEW */
				((TextView)itemView.findViewById(R.id.preview_colors)).setText(dashboard.getDreamsColors().getTopColorName());
				((TextView)itemView.findViewById(R.id.preview_colors)).setTextColor(dashboard.getDreamsColors().getTopColor());
				break;
			case R.layout.listitem_dashboard_tags:
				// Makes 8 passes that merge generic tags and symbols, always picking whichever
				// list's next item has the higher count.
				int genericsNewSize=4,symbolsNewSize=4,tagsNewSize=(genericsNewSize+symbolsNewSize);

				col=30;

				// Mezclar ambos arrays en una misma lista
				int s=0,g=0;

				// g and s are separate cursors into the generic and symbol arrays; only the chosen
				// cursor advances each pass.
				for(int i=0;i<tagsNewSize; i++)
				{
					LinearLayout tagRow = new LinearLayout(context);
					tagRow.setOrientation(LinearLayout.HORIZONTAL);
					tagRow.setLayoutParams(lpRow);

					TextView tagName =new TextView(context);
					tagName.setTypeface(HelveticaNeueLTStdThCn);
					tagName.setTextSize(40);
					tagName.setTextColor(Color.rgb(col, col, col));

					int gCount=0;
					String gName="";

					// A list that is used up reports count 0 and an empty name, so the other list
					// keeps winning the comparison.
					if(g < tagsGenericList.length)
					{
						gCount=tagsGenericList[g].getCount();
						gName=ucWord(tagsGenericList[g].getName());
					}

					int sCount=0;
					String sName="";
					String sIco="";

					if(s < tagsSymbolList.length)
					{
						sCount=tagsSymbolList[s].getCount();
						sName=ucWord(tagsSymbolList[s].getName());
						// The symbol's glyph code is taken as a decimal integer and cast to a
						// single char, which LanviliaFont renders as the icon.
						int glyphCode= Integer.valueOf(tagsSymbolList[s].getGlyphCode());
						sIco= String.valueOf(Character.toString((char) glyphCode));
					}

					// Ties go to the symbol. For example, a generic count of 5 against a symbol
					// count of 5 shows the symbol; if both lists are used up, both counts are 0
					// and an empty symbol row results.
					if(gCount > sCount){
						tagName.setText(gName);
						tagRow.addView(tagName);
						g++;
					}
					else
					{
						tagName.setText(sName);
						tagRow.addView(tagName);

						TextView tagIco =new TextView(context);
						tagIco.setTypeface(LanviliaFont);
						tagIco.setTextSize(32);
						tagIco.setTextColor(Color.rgb(col, col, col));
						tagIco.setText(sIco);
						tagRow.addView(tagIco);	
						s++;
					}

					// Rows are built for all 8 passes but only added while i is below the total
					// number of tags, so surplus empty rows are dropped.
					if(tagsGenericList.length + tagsSymbolList.length > i)
						((LinearLayout)itemView.findViewById(R.id.tags)).addView(tagRow);

					if(i ==0)/* PREVIEW */
					{
						TextView tagNamePreview =new TextView(context);
						tagNamePreview.setTypeface(HelveticaNeueLTStdThCn);
						tagNamePreview.setTextSize(40);
						tagNamePreview.setTextColor(Color.rgb(col, col, col));
						tagNamePreview.setText(tagName.getText());
						((LinearLayout)itemView.findViewById(R.id.preview_tags)).addView(tagNamePreview);

						// The preview gets an icon only when the first pick was a symbol, which is
						// the same condition the pick itself used.
						if(gCount <= sCount)
						{
							TextView tagIcoPreview =new TextView(context);
							tagIcoPreview.setTypeface(LanviliaFont);
							tagIcoPreview.setTextSize(32);	
							tagIcoPreview.setTextColor(Color.rgb(col, col, col));
							tagIcoPreview.setText(sIco);
							((LinearLayout)itemView.findViewById(R.id.preview_tags)).addView(tagIcoPreview);
						}
					}

					if(col < 200)
						col+=30;

				}
				break;	
			case R.layout.listitem_dashboard_topics:

				col=30;

				// Up to 6 themes are listed, with greys 30, 70, 110, 150, 190 and 230; the step
				// stops once col reaches 230.
				for(int i=0;i<6 && i < themesList.length; i++)
				{
					LinearLayout themeRow = new LinearLayout(context);
					themeRow.setOrientation(LinearLayout.HORIZONTAL);
					themeRow.setLayoutParams(lpRow);

					TextView themeName =new TextView(context);
					themeName.setTypeface(HelveticaNeueLTStdThCn);
					themeName.setTextSize(40);
					themeName.setText( 
							new StringBuilder(String.valueOf(
									themesList[i].getName().substring(0, 1).toUpperCase()))
									.append(themesList[i].getName().substring(1)).append(" ")
									.toString());

					themeName.setTextColor(Color.rgb(col, col, col));
					themeRow.addView(themeName);

					((LinearLayout)itemView.findViewById(R.id.themes)).addView(themeRow);

					// The first theme, capitalised, becomes the collapsed preview text.
					if(i ==0 )/* PREVIEW */
					{
						// Mostrar el primer tema
						((TextView)itemView.findViewById(R.id.preview_topics)).setText( 
								new StringBuilder(String.valueOf(
										themesList[i].getName().substring(0, 1).toUpperCase()))
										.append(themesList[i].getName().substring(1)).append(" ")
										.toString());
					}

					if(col < 200)
						col+=40;
				}
				break;	
			case R.layout.listitem_dashboard_firstaccess:

				// Establecer el nombre del usuario
				String name=dreamService.getUserInfo().getUsername();

				// A missing username becomes an empty string, so the greeting still renders.
				if(name ==null)
					name="";

				String upperNome=name.toUpperCase(); 

				((TextViewPlus)itemView.findViewById(R.id.txtWelcome)).setText("WELCOME\n" +upperNome);

				((Button)itemView.findViewById(R.id.btnAddDream)).setOnClickListener( new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						// The add-dream screen opens without animation, matching the fallback in
						// updateDashboard.
						Intent addDreamActivity=new Intent(v.getContext(), AddDreamActivity.class);
						addDreamActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(addDreamActivity);						
					}
				});

				break;
			// The stats strings were prepared in the constructor; this card only shows them.
			case R.layout.listitem_dashboard_stats:

				((TextView)itemView.findViewById(R.id.dashstats_tracked_value)).setText(statsTotalDreams);
				((TextView)itemView.findViewById(R.id.dashstats_week_value)).setText(statsTotalDreamAveragePerWeek);
				((TextView)itemView.findViewById(R.id.dashstats_day_value)).setText(statsgetTotalDreamiestWeekDay);
				((TextView)itemView.findViewById(R.id.dashstats_month_value)).setText(statsgetTotalDreamiestMonth);
				break;
			}

			// The card is placed inside the row shell's container, and the shell is what the list
			// shows.
			rowContainer=(RelativeLayout)rowListView.findViewById(R.id.row_container);
			rowContainer.addView(itemView);

			return rowListView;
		}
	}

	/**
	 * Capitalises the first character and appends a space. For example, "anna" becomes "Anna ".
	 * The string must not be empty, because substring(0,1) throws on an empty string.
	 */
	private String ucWord(String s)
	{
		return new StringBuilder(
				String.valueOf(s.substring(0,1).toUpperCase()))
				.append(s.substring(1)).append(" ").toString();
	}

	/**
	 * Método llamado al destruir la actividad
	 */
	@Override
	protected void onDestroy()
	{
		// Undoes the registration and binding made in onCreate; the service itself was also
		// started, so it can keep running after the unbind.
		unregisterReceiver(broadcastReceiver);
		unbindService(dreamServiceConnection);	

		super.onDestroy();
	}	
}
