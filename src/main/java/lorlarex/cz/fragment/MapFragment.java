/*
 * Shows the selected city on a map with two marker layers, inspector reports and safe stations,
 * both supplied by the shared post controller, which reports back through loaded(tag). Menu items,
 * dialog results and the layer toggles start reloads; each finished load ends in showMarkers,
 * which clears the map, drops posts from stations with a canceled report, and redraws the active
 * layers. Tapping a marker opens a detail panel for that station, and the previous and next
 * buttons step through the same layer's markers. The fields currentMarker, the two marker lists,
 * movedToRightLocation and the pending ban ids carry state between these callbacks. Nothing is
 * drawn until setMap has obtained a map object.
 */
package lorlarex.cz.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nhaarman.listviewanimations.appearance.AnimationAdapter;
import com.nhaarman.listviewanimations.appearance.StickyListHeadersAdapterDecorator;
import com.nhaarman.listviewanimations.appearance.simple.ScaleInAnimationAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lorlarex.cz.R;
import lorlarex.cz.activity.PostDetailActivity;
import lorlarex.cz.adapter.PostListAdapter;
import lorlarex.cz.adapter.StatusListAdapter;
import lorlarex.cz.application.FareBanditApplication;
import lorlarex.cz.controller.CityController;
import lorlarex.cz.controller.PostController;
import lorlarex.cz.dialog.AddInspectorDialog;
import lorlarex.cz.dialog.AddWhiteStationDialog;
import lorlarex.cz.dialog.BrownProgressDialog;
import lorlarex.cz.dialog.QuestionDialog;
import lorlarex.cz.interfaces.OnLoadFinishCallback;
import lorlarex.cz.model.ChangeModel;
import lorlarex.cz.model.PostModel;
import lorlarex.cz.model.UserModel;
import lorlarex.cz.server.JsonUTF8Request;
import lorlarex.cz.server.Server;
import lorlarex.cz.singleton.SecuritySingleton;
import lorlarex.cz.utils.DateHelper;
import lorlarex.cz.utils.IconCreator;
import lorlarex.cz.utils.RankCreator;
import lorlarex.cz.utils.VolleyErrorHelper;
import lorlarex.cz.view.MapStationDetailView;

/**
 * Registered with the post controller as a load listener and declared as a Play services client
 * callback holder, though the connection callbacks do nothing.
 */
public class MapFragment extends Fragment implements OnLoadFinishCallback, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

	/**
	 * Marker snippets carry one of these two tags, and every branch between inspector and safe
	 * handling compares against them.
	 */
	private static final String MARKER_INSPECTOR = "INSPECTOR";
	private static final String MARKER_SAFE = "SAFE";
	/**
	 * Every request this fragment queues uses this tag, so onDestroy can cancel them all at once.
	 */
	private static final String REQUEST_TAG = "map_fragment";
	/**
	 * Request codes passed to startActivityForResult and setTargetFragment; onActivityResult picks
	 * its branch by matching them.
	 */
	private static final int DETAIL_ACTIVITY_RESULT = 1;
	private static final int ADD_INSPECTOR_DIALOG_RESULT = 2;
	private static final int ADD_SAFE_DIALOG_RESULT = 33;
	private static final int BAN_DIALOG_RESULT = 4;

	private MapStationDetailView detailView;

	private LinearLayout noMapDialog;
	private Button updateBtn;

	private TextView dominatorTxt;
	private TextView dominationStationTxt;
	private TextView dominationChangesTxt;
	private ListView dominationChangesListView;
	private TextView dominationDateTxt;
	private ImageView banCountImg;
	private TextView dominatorBanTxt;
	private TextView dominationLineTxt;
	private LinearLayout takeStationBtn;
	private StatusListAdapter dominationListAdapter;

	private View updateBtnSeparator;
	private LinearLayout showInspectorsBtn;
	private LinearLayout showSafeStationsBtn;
	private ImageButton mapCenterBtn;
	private TextView noMapText;
	private MapView mapView;

	/**
	 * Nothing is placed here unless setUsersPositionMarker runs; it removes the old marker before
	 * adding a new one.
	 */
	private Marker userLocationMarker;
	/**
	 * The marker whose detail is open. getCurrentPost, switchToNextMarker and the domination
	 * request all read its snippet and title.
	 */
	private Marker currentMarker;

	private View safeDetailWrap;
	private ImageView safeVehicleImg;

	private PostController postController;
	private BrownProgressDialog loadingDialog;
	private CityController cityController;

	private GoogleMap mMap;

	/**
	 * Holds the controller's posts after filterCanceledPosts, so it has none from stations that
	 * have a canceled report.
	 */
	private ArrayList<PostModel> dangerPosts = new ArrayList<>();

	private String currentCityId;

	/**
	 * Geo ids already drawn during one addInspectorsToMap pass, so each geo id gets at most one
	 * marker.
	 */
	private ArrayList<String> geoStationIds = new ArrayList<>();
	/**
	 * Markers are added in drawing order, and switchToNextMarker uses that order to step from one
	 * marker to the next.
	 */
	private ArrayList<Marker> inspectorMarkers = new ArrayList<>();
	private ArrayList<Marker> safeMarkers = new ArrayList<>();

	private boolean showInspectors = true;
	/**
	 * Layer flags. The inspector layer starts on and the safe layer starts off; updateSwitchUI and
	 * showMarkers read them.
	 */
	private boolean showSafe = false;

	public boolean isDetailVisible;

	/**
	 * While false, the next marker pass fits the camera to the drawn markers. It is set to true
	 * once a fit succeeds and cleared by the center button or by a city change.
	 */
	private boolean movedToRightLocation = false;

	/**
	 * Saved by showBanUserDialog and read only when the ban question dialog returns RESULT_OK.
	 * postId is -1 when the ban starts from the safe detail panel.
	 */
	private int banUserId;
	private int postId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// The controller is a singleton that outlives this fragment, so the listener added here
		// has to be removed in onDestroy.
		postController = PostController.getInstance();
		postController.addLoadListener(this);
		cityController = CityController.getInstance(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// All views are looked up before checkCitySupportMap and setMap run, because both of them
		// change these views' visibility.
		View rootView = inflater.inflate(R.layout.fragment_map, container,
				false);

		noMapDialog = (LinearLayout) rootView
				.findViewById(R.id.no_map_dialog_layout);
		noMapText = (TextView) rootView.findViewById(R.id.no_map_txt);
		updateBtn = (Button) rootView.findViewById(R.id.updateBtn);
		updateBtnSeparator = rootView.findViewById(R.id.updateBtnSeparator);

		dominationChangesListView = (ListView) rootView.findViewById(R.id.dominationChangesListView);
		safeDetailWrap = rootView.findViewById(R.id.mapDominationDetailWrap_rl);
		takeStationBtn = (LinearLayout) rootView.findViewById(R.id.takeStationBtn);

		dominatorTxt = (TextView) rootView.findViewById(R.id.dominatorTxt);
		dominationStationTxt = (TextView) rootView.findViewById(R.id.stationTxt);
		dominationChangesTxt = (TextView) rootView.findViewById(R.id.previousDominationTxt);
		dominationDateTxt = (TextView) rootView.findViewById(R.id.dominatorDateTxt);
		dominationLineTxt = (TextView) rootView.findViewById(R.id.stationLine);
		dominatorBanTxt = (TextView) rootView.findViewById(R.id.banCountTxt);

		mapSwitchWrap = (RelativeLayout) rootView.findViewById(R.id.mapSwitchBtn);

		safeVehicleImg = (ImageView) rootView.findViewById(R.id.safeVehicleImg);
		banCountImg = (ImageView) rootView.findViewById(R.id.banCountIcon);

		rankWrap = (LinearLayout) rootView.findViewById(R.id.rankWrap);

		mapCenterBtn = (ImageButton) rootView.findViewById(R.id.mapCenter_btn);
		showInspectorsBtn = (LinearLayout) rootView.findViewById(R.id.mapShowInspectorsBtn);
		showSafeStationsBtn = (LinearLayout) rootView.findViewById(R.id.mapShowSaveStationsBtn);

		mapView = (MapView) rootView.findViewById(R.id.map);

		detailView = new MapStationDetailView(rootView);

		// The city check comes first, and setMap then applies the Play services result. When
		// services are available, setMap hides the no-map dialog again.
		checkCitySupportMap();

		setMap(savedInstanceState);
		bind();
		updateSwitchUI();
		return rootView;
	}

	/**
	 * The darker background marks a layer that is on and the lighter one a layer that is off.
	 */
	private void updateSwitchUI() {
		if(showSafe){
			showSafeStationsBtn.setBackgroundColor(getResources().getColor(R.color.color_primary_dark_transparent));
		}else{
			showSafeStationsBtn.setBackgroundColor(getResources().getColor(R.color.color_primary_transparent));
		}
		if(showInspectors){
			showInspectorsBtn.setBackgroundColor(getResources().getColor(R.color.color_primary_dark_transparent));
		}else{
			showInspectorsBtn.setBackgroundColor(getResources().getColor(R.color.color_primary_transparent));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The MapView only gets lifecycle calls when setMap obtained a map, because onCreate is
		// forwarded to it only in that case.
		if (mapView != null && mMap != null) {
			mapView.onResume();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		postController.removeLoadListener(this);
		// Pending domination detail requests are cancelled, so their responses never reach views
		// that are being torn down.
		FareBanditApplication.getInstance().cancelPendingRequests(REQUEST_TAG);
		if (mapView != null && mMap != null) {
			mapView.onDestroy();
		}
		// safeDetailWrap is assigned in onCreateView, so this line expects that method to have
		// run.
		safeDetailWrap.setVisibility(View.GONE);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mapView != null && mMap != null) {
			mapView.onLowMemory();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
		case R.id.addInspector:
			// Adding a report requires a logged-in user. The dialog answers through
			// onActivityResult with ADD_INSPECTOR_DIALOG_RESULT.
			if (((FareBanditApplication) getActivity().getApplication())
					.getSecuritySingleton().isLogedIn()) {
				AddInspectorDialog dialog = new AddInspectorDialog();

				dialog.setTargetFragment(this, ADD_INSPECTOR_DIALOG_RESULT);
				dialog.setCancelable(false);
				dialog.show(getFragmentManager(), null);
			} else {
				Toast.makeText(getActivity(), R.string.access_denied,
						Toast.LENGTH_SHORT).show();
			}
			ret = true;
			break;

		case R.id.refresh:
			// Refresh reloads only the layers that are on. If both are on, two loads start and the
			// second loading dialog replaces the first.
			if (showInspectors) {
				reloadPosts();
			}
			if (showSafe) {
				reloadSafeStations();
			}
			ret = true;
			break;
		case R.id.addSafe:
			showAddWhitePostDialog();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	private void showAddWhitePostDialog() {
		// A map support value of 0 blocks adding a safe station, whatever the login state.
		if (cityController.getSelectedCity().getMapSupport() == 0) {
			Toast.makeText(getActivity(), R.string.safe_map_support,
					Toast.LENGTH_SHORT).show();
		} else if (((FareBanditApplication) getActivity().getApplication())
				.getSecuritySingleton().isLogedIn()) {
			// An empty station name is passed here. callTakePosition uses the same dialog with the
			// current post's station name filled in.
			AddWhiteStationDialog dialog = AddWhiteStationDialog.newInstance("");

			dialog.setTargetFragment(this, ADD_SAFE_DIALOG_RESULT);
			dialog.setCancelable(false);
			dialog.show(getFragmentManager(), null);
		} else {
			Toast.makeText(getActivity(), R.string.access_denied,
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Results other than RESULT_OK are ignored, and super is only called on the RESULT_OK
		// path.
		if (resultCode == Activity.RESULT_OK) {
			boolean postChanged = false, postUpdated = false;
			switch (requestCode) {
			case ADD_INSPECTOR_DIALOG_RESULT:
				reloadPosts();
				break;
			case DETAIL_ACTIVITY_RESULT:
				// Only the post_updated extra causes a reload. The post_changed extra is read but
				// no branch uses it.
				postChanged = data.getBooleanExtra("post_changed", false);
				postUpdated = data.getBooleanExtra("post_updated", false);
				if (postUpdated) {
					reloadPosts();
				}
				break;

			case ADD_SAFE_DIALOG_RESULT:
				// After a safe station is saved, the map controls go back to the layer switch
				// before the safe list reloads.
				detailView.mapControlWrap.setVisibility(View.GONE);

				mapSwitchWrap.setVisibility(View.VISIBLE);
				reloadSafeStations();
				break;
			case BAN_DIALOG_RESULT:
				showLoadingDialog();
				// The ids come from the fields set by showBanUserDialog just before this dialog
				// opened. The controller calls loaded with BAN_USER when the ban finishes.
				postController.banUser(banUserId, SecuritySingleton.getInstance(getActivity()).getUser().getId(), postId, getActivity(), this);
				break;
			}

			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void reloadSafeStations() {
		// The safe detail panel is hidden first so it cannot show a station that may no longer be
		// in the reloaded list.
		safeDetailWrap.setVisibility(View.GONE);
		showLoadingDialog();
		// Loads page 1 for the selected city. The boolean argument is passed as true on this path
		// and in reloadPosts.
		postController.loadSafePosts(cityController.getSelectedCityId(), 1,
				true, getActivity(), this);
	}

	private void reloadPosts() {
		showLoadingDialog();
		postController.loadPosts(cityController.getSelectedCityId(), 1, true,
				getActivity(), this);
	}

	private void showLoadingDialog() {
		// Any earlier dialog is dismissed first, so the field only ever refers to the most recent
		// dialog.
		dismissLoadingDialog();
		loadingDialog = new BrownProgressDialog();
		loadingDialog.show(getFragmentManager(), null);
	}

	private void dismissLoadingDialog() {
		// Exceptions thrown by dismiss are swallowed. If dismiss throws, the assignment to null
		// below is skipped.
		try {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			loadingDialog = null;
		} catch (Exception e) {

		}
	}

	private void showMarkers() {
		if (mMap != null) {
			// clear removes every marker, including the user position marker, so both layers are
			// rebuilt from scratch each time.
			mMap.clear();

			// The filter has to run before addInspectorsToMap, which reads dangerPosts.
			filterCanceledPosts();

			if (showInspectors) {
				addInspectorsToMap();
			}
			if (showSafe) {
				addSafeStationsToMap();
			}
		}
	}

	/**
	 * A station is removed completely once any of its posts is canceled. Example: posts A(station
	 * 5, canceled), B(station 5), C(station 7) give station list [5], and only C is kept.
	 */
	private void filterCanceledPosts() {
		dangerPosts = postController.getPosts();

		// Removals go into a copy, so the loop below never changes the list it is iterating over.
		ArrayList<PostModel> helper = new ArrayList<>(dangerPosts);
		ArrayList<Integer> canceledStationsId = new ArrayList<>();
		for(PostModel p : dangerPosts){
			if(p.getCanceled()){
				canceledStationsId.add(p.getStationId());
			}
		}
		for(PostModel p : dangerPosts){
			if(canceledStationsId.contains(p.getStationId())){
				helper.remove(p);
			}
		}
		dangerPosts = helper;
	}

	/**
	 * These two fields are declared here but assigned in onCreateView like the rest.
	 */
	private RelativeLayout mapSwitchWrap;
	LinearLayout rankWrap;

	private void bind() {

		mapCenterBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the flag makes the next showMarkers fit the camera to the markers
				// again.
				movedToRightLocation = false;
				showMarkers();
			}
		});

		showInspectorsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each toggle flips its flag, repaints both buttons, and redraws the map. Turning
				// a layer off redraws without it.
				showInspectors = !showInspectors;
				updateSwitchUI();
				showMarkers();
			}
		});

		showSafeStationsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSafe = !showSafe;
				updateSwitchUI();
				showMarkers();
			}
		});

		detailView.closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDetail();
			}
		});

		takeStationBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callTakePosition();
			}
		});

		// The previous and next buttons wrap around within the current marker's layer.
		detailView.previousBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchToNextMarker(false);
			}
		});
		detailView.nextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchToNextMarker(true);
			}
		});
	}

	/**
	 * This puts the screen back to the state with the layer switch visible, hiding both detail
	 * panels and the marker navigation controls.
	 */
	public void closeDetail() {
		isDetailVisible = false;
		detailView.wrap.setVisibility(View.GONE);
		safeDetailWrap.setVisibility(View.GONE);
		detailView.mapControlWrap.setVisibility(View.GONE);
		mapSwitchWrap.setVisibility(View.VISIBLE);
	}

	private void callTakePosition() {
		if (((FareBanditApplication) getActivity().getApplication()).getSecuritySingleton().isLogedIn()) {

			// Opens the safe-station dialog prefilled with the station of the marker whose detail
			// is open.
			AddWhiteStationDialog dialog = AddWhiteStationDialog.newInstance(getCurrentPost().getStation());

			dialog.setTargetFragment(this, ADD_SAFE_DIALOG_RESULT);
			dialog.setCancelable(false);
			dialog.show(getFragmentManager(), null);
		} else {
			Toast.makeText(getActivity(), R.string.access_denied,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The current marker's index is found in the list for its own layer, then moved and wrapped.
	 * Example with 3 markers: next from index 2 gives 0, previous from index 0 gives 2.
	 */
	private void switchToNextMarker(boolean goToNext) {
		int newIndex;
		int size;
		if (currentMarker.getSnippet().equals(MARKER_INSPECTOR)) {
			newIndex = inspectorMarkers.indexOf(currentMarker);
			size = inspectorMarkers.size();
		} else {
			newIndex = safeMarkers.indexOf(currentMarker);
			size = safeMarkers.size();
		}
		if (goToNext) {
			newIndex = newIndex + 1;
			if (newIndex >= size) {
				newIndex = 0;
			}
		} else {
			newIndex = newIndex - 1;
			if (newIndex <= -1) {
				newIndex = size - 1;
			}
		}
		if (currentMarker.getSnippet().equals(MARKER_INSPECTOR)) {
			showMarkerDetail(inspectorMarkers.get(newIndex));
		} else {
			showMarkerDetail(safeMarkers.get(newIndex));
		}
	}

	/**
	 * Returns false and shows the no-map message when the city's map support value is 0. loaded
	 * relies on this result to decide whether to draw.
	 */
	private boolean checkCitySupportMap() {
		boolean ret;
		if (cityController.getSelectedCity().getMapSupport() == 0) {
			mapView.setVisibility(View.GONE);
			noMapDialog.setVisibility(View.VISIBLE);
			noMapText.setVisibility(View.VISIBLE);
			noMapText.setText(R.string.city_map_support);
			updateBtn.setVisibility(View.GONE);
			ret = false;
		} else {
			noMapDialog.setVisibility(View.GONE);
			mapView.setVisibility(View.VISIBLE);
			ret = true;
		}
		return ret;
	}

	@SuppressWarnings("deprecation")
	private void setMap(Bundle savedInstanceState) {
		try {
			// A failed initialization is only logged; the availability check below decides what
			// the user sees.
			MapsInitializer.initialize(getActivity());
		} catch (GooglePlayServicesNotAvailableException e) {
			Log.e("Address Map", "Could not initialize google play", e);
		}

		switch (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity())) {
			case ConnectionResult.SUCCESS:
				noMapDialog.setVisibility(View.GONE);
				// The MapView needs its onCreate call before getMap can return a map. This is also
				// the only branch where mMap is assigned.
				mapView.onCreate(savedInstanceState);
				// Gets the GoogleMap from the MapView
				if (mapView != null) {
					mMap = mapView.getMap();
				}

				break;
			case ConnectionResult.SERVICE_MISSING:
				Toast.makeText(getActivity(), "SERVICE MISSING",
						Toast.LENGTH_SHORT).show();
				noMapDialog.setVisibility(View.VISIBLE);
				noMapText.setVisibility(View.VISIBLE);
				noMapText.setText(R.string.service_missing);
				updateBtn.setVisibility(View.GONE);
				updateBtnSeparator.setVisibility(View.GONE);

				break;
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
				noMapDialog.setVisibility(View.VISIBLE);
				noMapText.setText(R.string.update_service_text);
				updateBtnSeparator.setVisibility(View.VISIBLE);
				updateBtn.setVisibility(View.VISIBLE);
				// The button opens a view intent aimed at the store app's package, pointing to the
				// Play services listing.
				updateBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms")).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET).setPackage("com.android.vending"));
					}
				});
				Log.e("Google Play Services", "Service Version Update Required");

				break;
			default:
				// For any other status, the numeric availability code is shown as a toast and no
				// map is obtained.
				Toast.makeText(getActivity(), String.valueOf(GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity())), Toast.LENGTH_SHORT).show();
		}

		if (mMap != null) {
			mMap.getUiSettings().setZoomControlsEnabled(false);
			// Returning true consumes the tap, so the map's default marker behavior does not run
			// and the detail panel is shown instead.
			mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {
					showMarkerDetail(marker);

					return true;
				}
			});
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mapView != null && mMap != null) {
			mapView.onPause();
		}
	}

	/**
	 * The list is built by the same getPostsForStationId call as in showInspectorDetail, so both
	 * adapters hold the same posts in the same order.
	 */
	private StickyListHeadersAdapterDecorator getNewAnimationAdapter(String id) {
		AnimationAdapter animationAdapter = new ScaleInAnimationAdapter(
				new PostListAdapter(getPostsForStationId(id), getActivity()));
		StickyListHeadersAdapterDecorator adapter = new StickyListHeadersAdapterDecorator(
				animationAdapter);
		adapter.setStickyListHeadersListView(detailView.listView);
		return adapter;
	}



	/**
	 * The marker title holds the station id as text. Safe markers are looked up in the
	 * controller's white posts and inspector markers in the filtered dangerPosts. The first post
	 * that matches is returned, or null if none does.
	 */
	private PostModel getCurrentPost() {
		if (currentMarker.getSnippet().equals(MARKER_SAFE)) {
			for (PostModel p : postController.getWhitePosts()) {
				if (p.getStationId() == Integer.parseInt(currentMarker
						.getTitle())) {
					return p;
				}
			}
		} else {
			for (PostModel p : dangerPosts) {
				if (p.getStationId() == Integer.parseInt(currentMarker
						.getTitle())) {
					return p;
				}
			}
		}
		return null;
	}

	private void showSafeDetail(Marker marker) {
		isDetailVisible = true;

		currentMarker = marker;

		// The container height sets how far the camera shifts. The view must already be laid out,
		// or the height is 0 and there is no shift.
		RelativeLayout mapContainer = (RelativeLayout) getView().findViewById(R.id.mapWrap);
		int containerHeight = mapContainer.getHeight();


		if (mMap != null) {

			Projection projection = mMap.getProjection();
			LatLng markerLatLng = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);
			Point markerScreenPosition = projection.toScreenLocation(markerLatLng);
			// The camera centers on a point below the marker, so the marker ends up above the
			// panel. Example: a 700 px container gives 700 / 3.5 = 200, so the new center is 200
			// px below the marker.
			int y = (int) (markerScreenPosition.y + (containerHeight / 3.5));
			Point pointHalfScreenAbove = new Point(markerScreenPosition.x, y);
			LatLng aboveMarkerLatLng = projection
					.fromScreenLocation(pointHalfScreenAbove);

			CameraUpdate center =
					CameraUpdateFactory.newLatLng(aboveMarkerLatLng);
			mMap.animateCamera(center);

			final PostModel currentPost = getCurrentPost();

			// A post without a user shows an empty name, hides the ban count, and skips the rank
			// icons.
			dominatorTxt.setText(currentPost.getUser() != null ? currentPost.getUser().getUserName() : "");
			dominationLineTxt.setText(currentPost.getLine().toUpperCase());

			if (currentPost.getUser() != null && currentPost.getUser().getBanCount() > 0) {
				banCountImg.setVisibility(View.VISIBLE);
				dominatorBanTxt.setVisibility(View.VISIBLE);
				dominatorBanTxt.setText("" + currentPost.getUser().getBanCount());
			} else {
				banCountImg.setVisibility(View.GONE);
				dominatorBanTxt.setVisibility(View.GONE);
			}

			// Old rank icons are removed before new ones are added, so moving between markers does
			// not pile them up.
			rankWrap.removeAllViews();
			if (currentPost.getUser() != null) {
				RankCreator.fillRanks(rankWrap, currentPost.getUser().getRank(), getActivity());
			}
			dominatorTxt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Tapping the dominator name starts a ban with postId -1, because a domination
					// is not tied to one report.
					showBanUserDialog(currentPost.getUser(), -1);
				}
			});

			dominationStationTxt.setText(currentPost.getStation());

			// Types 0 and 1, and any value not listed, keep the metro icon. Type 2 selects the
			// tram icon and type 3 the bus icon.
			int vehicleImage = R.drawable.metro_icon1;
			switch (currentPost.getType()) {
				case 0:
					break;
				case 1:
					break;
				case 2:
					vehicleImage = R.drawable.tram_icon1;
					break;
				case 3:
					vehicleImage = R.drawable.bus_icon1;
					break;
			}

			safeVehicleImg.setImageDrawable(getActivity().getResources().getDrawable(vehicleImage));

			dominationDateTxt
					.setText(DateHelper.getTimeElapsed(currentPost.getDateFormat()));

			// The station id is the marker title, sent as a query parameter.
			String URL = Server.GET_DOMINATION_DETAIL + "?stationId="
					+ currentMarker.getTitle();

			JsonUTF8Request addReq = new JsonUTF8Request(Request.Method.GET,
					URL, null, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {

					ArrayList<ChangeModel> changes = new ArrayList<>();
					try {

						// Each element of data becomes one ChangeModel with its nested user. If
						// parsing fails partway, the changes read so far are still shown.
						JSONArray arr = response.getJSONArray("data");

						for (int i = 0; i < arr.length(); i++) {
							JSONObject jsonObj = arr.getJSONObject(i);
							String date = jsonObj.getString("created_at");
							JSONObject userObject = jsonObj
									.getJSONObject("user");

							UserModel user = new UserModel();
							user.setUserName(userObject.getString("user_name"));
							user.setRank(userObject.getInt("rank"));
							user.setId(userObject.getInt("id"));
							user.setBanCount(userObject.getInt("ban_count"));

							ChangeModel change = new ChangeModel();
							change.setDate(date);
							change.setType(-5);
							change.typeVehicle = jsonObj.getInt("type");
							change.line = jsonObj.getString("line");
							change.setUser(user);
							changes.add(change);
						}

						// The heading for previous dominations is shown only when the server
						// returned at least one change.
						if (arr.length() == 0) {
							dominationChangesTxt.setVisibility(View.GONE);
						} else {
							dominationChangesTxt.setVisibility(View.VISIBLE);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

					// A new adapter is built for every response. The long-click handler reads from
					// this field, so it always uses the latest list.
					dominationListAdapter = new StatusListAdapter(getActivity(), changes);
					dominationChangesListView.setAdapter(dominationListAdapter);

					dominationChangesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long id) {
							ChangeModel changeModel = (ChangeModel) dominationListAdapter.getItem(i);
							return showBanUserDialog(changeModel.getUser(), -1);
						}
					});
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e("DATA error", error.toString());
					Toast.makeText(getActivity(), VolleyErrorHelper.getMessage(error, getActivity()), Toast.LENGTH_LONG).show();
				}
			});

			// The request is queued with the fragment tag so onDestroy can cancel it.
			FareBanditApplication.getInstance().addToRequestQueue(addReq,
					REQUEST_TAG);
		}
	}

	private void showInspectorDetail(Marker marker) {
		isDetailVisible = true;

		// This requires at least one post for the station, because the header reads element 0
		// below.
		ArrayList<PostModel> listData = getPostsForStationId(marker.getTitle());
		// This plain adapter is only used to look up the post at a clicked position. The list
		// itself shows the animated adapter built from the same data.
		final PostListAdapter listAdapter = new PostListAdapter(listData, getActivity());
		detailView.listView.setAdapter(getNewAnimationAdapter(marker.getTitle()));

		detailView.listView.setClickable(true);
		detailView.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(),
						PostDetailActivity.class);
				// The post id is sent under the post_position key, and the activity answers with
				// DETAIL_ACTIVITY_RESULT.
				intent.putExtra("post_position",
						((PostModel) listAdapter.getItem(position)).getId());

				startActivityForResult(intent, DETAIL_ACTIVITY_RESULT);
			}
		});

		detailView.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long id) {
				PostModel post = (PostModel) listAdapter.getItem(i);
				return showBanUserDialog(post.getUser(), post.getId());
			}
		});


		// The header takes its station name and elapsed time from the first post in the station's
		// list.
		detailView.stationHeader.setText(listData.get(0).getStation());
		detailView.stationTimeAgoTxt.setText(DateHelper.getTimeElapsed(listData.get(0).getDateFormat()));
		currentMarker = marker;

		RelativeLayout mapContainer = (RelativeLayout) getView().findViewById(R.id.mapWrap);
		int containerHeight = mapContainer.getHeight();

		if (mMap != null) {

			Projection projection = mMap.getProjection();
			LatLng markerLatLng = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);
			Point markerScreenPosition = projection.toScreenLocation(markerLatLng);
			int y = (int) (markerScreenPosition.y + (containerHeight / 3.5));
			Point pointHalfScreenAbove = new Point(markerScreenPosition.x, y);
			LatLng aboveMarkerLatLng = projection
					.fromScreenLocation(pointHalfScreenAbove);

			CameraUpdate center =
					CameraUpdateFactory.newLatLng(aboveMarkerLatLng);
			mMap.animateCamera(center);
		}
	}

	/**
	 * Always returns true so a long click counts as handled, even when the dialog is not shown.
	 * The ids are stored in fields because the answer arrives later, in onActivityResult.
	 */
	private boolean showBanUserDialog(UserModel user, int postId) {
		if (SecuritySingleton.getInstance(getActivity()).isLogedIn()) {
			if (user == null) {
				Toast.makeText(getActivity(), R.string.there_is_no_user_to_ban, Toast.LENGTH_SHORT).show();
			} else {
				banUserId = user.getId();
				this.postId = postId;

				QuestionDialog dialogBan = QuestionDialog
						.getInstance(getActivity().getResources().getString(R.string.ban_him, user.getUserName()), getActivity().getResources().getString(R.string.ok));
				dialogBan.setTargetFragment(this, BAN_DIALOG_RESULT);
				dialogBan.show(getFragmentManager(), null);
			}
		} else {
			Toast.makeText(getActivity(), R.string.access_denied, Toast.LENGTH_SHORT).show();
		}
		return true;
	}

	private void showMarkerDetail(Marker marker) {
		// The layer switch is replaced by the detail controls until closeDetail restores it.
		mapSwitchWrap.setVisibility(View.GONE);
		detailView.mapControlWrap.setVisibility(View.VISIBLE);
		if (marker.getSnippet().equals(MARKER_SAFE)) {
			detailView.wrap.setVisibility(View.GONE);
			safeDetailWrap.setVisibility(View.VISIBLE);
			showSafeDetail(marker);
		} else {
			safeDetailWrap.setVisibility(View.GONE);
			detailView.wrap.setVisibility(View.VISIBLE);
			showInspectorDetail(marker);
		}
	}

	private ArrayList<PostModel> getPostsForStationId(String stationId) {
		ArrayList<PostModel> list = new ArrayList<>();
		for (PostModel p : dangerPosts) {
			// Station ids are compared as text because marker titles hold the id as a string.
			if (Integer.toString(p.getStationId()).equals(stationId)) {
				list.add(p);
			}
		}
		return list;
	}


	/**
	 * If safe posts have not been loaded yet, this starts a load instead of drawing. The loaded
	 * callback then calls showMarkers, which comes back here with data.
	 */
	public void addSafeStationsToMap() {
		if (mMap != null) {
			safeMarkers.clear();
			LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
			if (!postController.isSafePostsLoaded()) {
				reloadSafeStations();
			} else {
				LatLng position;
				for (PostModel p : postController.getWhitePosts()) {
					try {
						// Double.parseDouble throws NullPointerException on a null coordinate, so
						// a post without lat or lon is skipped and not drawn.
						position = new LatLng(Double.parseDouble(p.getLat()),
								Double.parseDouble(p.getLon()));
						Marker m = mMap
								.addMarker(new MarkerOptions()
										.position(position)
										.snippet(MARKER_SAFE)
										.title(Integer.toString(p.getStationId()))
										.icon(BitmapDescriptorFactory
												.fromBitmap(getMarkerIcon(p,
														true))));
						safeMarkers.add(m);
						// Only positions that got a marker are added to the bounds used for the
						// camera fit.
						boundsBuilder.include(position);
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
				if (!movedToRightLocation) {
					try {
						// The 50 px padding keeps edge markers away from the screen border. build
						// throws IllegalStateException when no position was included, which is
						// caught below, and then the flag stays false.
						CameraUpdate cameraUpdate = CameraUpdateFactory
						.newLatLngBounds(boundsBuilder.build(), 50);

						mMap.moveCamera(cameraUpdate);

						movedToRightLocation = true;
						// The city id is stored so checkIfCityChanged can tell when a different
						// city needs a new fit.
						currentCityId = CityController.getInstance(getActivity()).getSelectedCityId();
					} catch (java.lang.IllegalStateException ex){
						ex.printStackTrace();
						Log.e("MAP ERROR", "BOUNDS ERROR");
					}
				}
			}
		}
	}


	private void addInspectorsToMap() {
		if (mMap != null) {
			inspectorMarkers.clear();
			geoStationIds.clear();
			LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();

			LatLng position;
			for (PostModel p : dangerPosts) {
				// Several posts can share a geo id, but only the first one with a non-null geo id
				// gets a marker.
				if (!geoStationIds.contains(p.getGeoId())
						&& p.getGeoId() != null) {
					try {
						position = new LatLng(Double.parseDouble(p.getLat()),
								Double.parseDouble(p.getLon()));
						Marker m = mMap
								.addMarker(new MarkerOptions()
										.position(position)
										.snippet(MARKER_INSPECTOR)
										.title(Integer.toString(p.getStationId()))
										.icon(BitmapDescriptorFactory
											.fromBitmap(getMarkerIcon(p,
														false))));
						inspectorMarkers.add(m);

						boundsBuilder.include(position);
						// The geo id is recorded only after the marker is added, so a post with
						// bad coordinates does not block a later post with the same geo id.
						geoStationIds.add(p.getGeoId());
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
			}

			// When both layers are on, the inspector pass runs first and fits the camera to
			// inspector markers alone, because that sets the flag before the safe pass.
			if (!movedToRightLocation) {

				try {
					CameraUpdate cameraUpdate = CameraUpdateFactory
							.newLatLngBounds(boundsBuilder.build(),
									50);

					mMap.moveCamera(cameraUpdate);

					movedToRightLocation = true;
					currentCityId = CityController.getInstance(getActivity()).getSelectedCityId();
				} catch (java.lang.IllegalStateException ex){
					ex.printStackTrace();
					Log.e("MAP ERROR", "BOUNDS ERROR");
				}
			}

		}
	}

	private Bitmap getMarkerIcon(PostModel post, boolean isSafe) {
		Bitmap ret = null;

		// getResources needs the fragment to be attached, so a detached fragment gets null
		// instead. The resource is scaled to 60 x 60 px without filtering.
		if (isAdded()) {
			ret = Bitmap.createScaledBitmap(
					BitmapFactory.decodeResource(getResources(),
							IconCreator.getMarkerIconResource(post, isSafe)),
					60, 60, false);
		}

		return ret;
	}

	public void showInfoAboutSafeFeature() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setMessage(R.string.safe_feature_about);
		alert.setTitle(getString(R.string.safe_feature_about_header));
		alert.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		// The flag is kept in the same preference file used by SecuritySingleton, so the
		// explanation is shown only once per installation's stored data.
		SharedPreferences sharedPreferences = getActivity()
				.getSharedPreferences(SecuritySingleton.PREF_NAME,
						Context.MODE_PRIVATE);
		boolean seenAlready = sharedPreferences.getBoolean(
				"SHOW_SAFE_FEATURE_INFO", false);
		if(!seenAlready){
			alert.show();

			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("SHOW_SAFE_FEATURE_INFO", true);
			// commit writes synchronously; the flag is set as soon as the dialog is shown, not
			// when the user closes it.
			editor.commit();
		}
	}

	@Override
	public void loaded(String tag) {
		// an answer that arrives after the fragment left has no screen to show
		if (!isAdded()) {
			return;
		}
		// This runs before any drawing, so a city change is noticed and the camera fit happens
		// during the same callback.
		checkIfCityChanged();
		// The tag is compared with == against the controller constants, so it matches only when
		// the controller passes those same String objects.
		if (tag == PostController.POST_LOADED) {
			if (checkCitySupportMap()) {
				if (mMap != null) {
					showMarkers();
				}
			}
		}
		if(tag == PostController.WHITE_POSTS_LOADED){
			if (checkCitySupportMap()) {
				if (mMap != null) {
					showInfoAboutSafeFeature();
					showMarkers();

				}
			}
		}else if(tag == PostController.BAN_USER){
			// After a ban, both layers reload because the banned user's posts may appear in either
			// one.
			dismissLoadingDialog();
			closeDetail();
			reloadPosts();
			reloadSafeStations();
		}
		// This runs for every tag that gets past the isAdded check, including after the reloads
		// started just above.
		dismissLoadingDialog();
	}

	private void checkIfCityChanged() {
		// Only matters after a fit has happened. Comparing the stored id with the selected one
		// clears the flag when the user has switched cities.
		if (movedToRightLocation){
			String cityId = CityController.getInstance(getActivity()).getSelectedCityId();
			if (!cityId.equals(currentCityId)){
				movedToRightLocation = false;
			}
		}
	}

	/**
	 * Replaces the previous position marker with one at the given location, using an empty title
	 * and no snippet.
	 */
	private void setUsersPositionMarker(Location location) {
		if (userLocationMarker != null) {
			userLocationMarker.remove();
		}
		if (mMap != null) {
			userLocationMarker = mMap
					.addMarker(new MarkerOptions()
							.position(
									new LatLng(location.getLatitude(), location
											.getLongitude()))
							.title("")
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.carma_1)));
		}
	}

	private void setUserLocationToLastKnown() {

		Criteria criteria = new Criteria();
		// getBestProvider is called with enabledOnly false, so it may name a provider that is
		// turned off. The last known fix from that provider may then be null.
		String bestProvider = ((LocationManager) getActivity()
				.getSystemService(Context.LOCATION_SERVICE)).getBestProvider(
				criteria, false);

		Location location = ((LocationManager) getActivity().getSystemService(
				Context.LOCATION_SERVICE)).getLastKnownLocation(bestProvider);
		// A null location throws inside setUsersPositionMarker or in the log line below. That
		// exception is caught here and logged, and no marker is placed.
		try {
			setUsersPositionMarker(location);

			Log.e("------getLastKnownLocation----", "");
			Log.e("----------", "bestProvider " + bestProvider);
			Log.e("----------", "location " + location.toString());
			Log.e("------getLastKnownLocation END----", "");

		} catch (NullPointerException e) {
			Log.e("getLastKnownLocation", "NULL POINTER ERROR");
		}
	}

	/**
	 * The Play services connection callbacks are implemented with empty bodies, so connecting,
	 * disconnecting or failing changes nothing here.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {

	}

	@Override
	public void onDisconnected() {

	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}
}
