/*
 * Shows a logged-in user's ride wallet for the selected city: the balance, ride and fine counts, a
 * row of rank icons, buttons with the city's ticket and fine prices, and aggregate figures for
 * users whose rank reaches PermissionSettings.GLOBAL_WALLET. onCreateView binds the views, reads
 * the login state and city, registers the fragment as a login and city listener, and calls
 * accessDeniedLayout, which either shows the access-denied panel or requests data through Volley.
 * A price or fine button opens a QuestionDialog targeted at this fragment, and an OK result
 * reaches onActivityResult, which posts the amount with updateWallet. A successful post reloads
 * the personal data and may offer a donation dialog.
 */
package lorlarex.cz.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import lorlarex.cz.R;
import lorlarex.cz.application.FareBanditApplication;
import lorlarex.cz.controller.CityController;
import lorlarex.cz.dialog.DonateDialog;
import lorlarex.cz.dialog.QuestionDialog;
import lorlarex.cz.interfaces.OnCitySelectedCallback;
import lorlarex.cz.interfaces.OnLoginChangedCallback;
import lorlarex.cz.model.CityModel;
import lorlarex.cz.model.UserModel;
import lorlarex.cz.server.JsonUTF8Request;
import lorlarex.cz.server.Server;
import lorlarex.cz.singleton.SecuritySingleton;
import lorlarex.cz.utils.PermissionSettings;
import lorlarex.cz.utils.VolleyErrorHelper;

/**
 * Receives loginChanged from the security singleton and citySelected from CityController, and
 * keeps the screen in step with both.
 */
public class WalletFragment extends Fragment implements OnLoginChangedCallback, OnCitySelectedCallback {

	private static final String TAG = "WALLET_FRAGMENT_TAG";
	/**
	 * Name of the private SharedPreferences file that stores when the donation dialog was last
	 * shown.
	 */
	private static final String PREF_NAME = "FARE_BANDIT_DONATIONS_SHOW";
	private static final String DONATION_SHOWED_LAST_TIME_PREF_NAME = "walletDonationLastTime";

	private View accessDeniedLayout;
	/**
	 * The same object the security singleton returns from getUser, so balance updates written here
	 * are what saveToSharedPrefs persists.
	 */
	private UserModel user;
	/**
	 * Holds the aggregate figures; it is created once in onCreate, so it outlives view recreation
	 * and keeps its last values until a new response arrives.
	 */
	private UserModel globalUser;
	private boolean isLoggedIn;
	private CityModel selectedCity;
	private TextView numberOfRidesCount;
	private TextView blackRidesCount;
	private TextView theyGotYouCount;
	private View progressLayout;
	private LinearLayout rankWrap;
	private TextView userName;
	private TextView wallet;
	private LinearLayout price1Btn;
	private LinearLayout price2Btn;
	private LinearLayout price1PayBtn;
	private LinearLayout price2PayBtn;
	private LinearLayout fee1Btn;
	private LinearLayout fee2Btn;
	private TextView textPrice1;
	private TextView textMinute1;
	private TextView textPrice2;
	private TextView textMinute2;
	private TextView textPricePay1;
	private TextView textPricePayMinute1;
	private TextView textPricePay2;
	private TextView textPricePayMinute2;
	private TextView fine1;
	private TextView fine2;
	private SecuritySingleton securityController;
	private TextView accessDeniedTxt;
	private TextView premiumUsersOnly;
	private TextView globalNumberOfRides;
	private TextView globalBlackRides;
	private TextView globalTheyGotYou;
	private View globalLayout;
	private TextView globalWallet;
	/**
	 * Set only after a wallet post succeeds, and cleared by the next checkToShowDonation, so the
	 * donation check runs once per successful post and never on a plain reload.
	 */
	private boolean showDonation = false;
	/**
	 * Divisor for balances shown in a city whose currency is EUR; ticket and fine prices are not
	 * divided by it.
	 */
	private static final float EUR_CURRENCY = 27;
	/**
	 * Request codes passed to setTargetFragment; onActivityResult maps each one back to a price, a
	 * fine and an AmountType.
	 */
	private static final int PRICE_1_RESULT = 0;
	private static final int PRICE_2_RESULT = 1;
	private static final int PRICE_1_PAY_RESULT = 2;
	private static final int PRICE_2_PAY_RESULT = 3;
	private static final int FINE_1_RESULT = 4;
	private static final int FINE_2_RESULT = 5;
	String minutes;
	/**
	 * Becomes true only after a personal balance response is applied; checkWalletLoadState uses it
	 * to retry.
	 */
	private boolean isLoaded;

	/**
	 * updateWallet sends these to the server as type codes: BUY is 0, BLACKRIDE is 1 and FINE is
	 * -1.
	 */
	public enum AmountType {
		BUY, BLACKRIDE, FINE
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.globalUser = new UserModel();
		// Read once here and appended to both ticket durations in setCityPrices.
		this.minutes = getActivity().getResources().getString(R.string.minutes);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_wallet, container, false);
		this.userName = (TextView) rootView.findViewById(R.id.userNameTxt);
		this.rankWrap = (LinearLayout) rootView.findViewById(R.id.rankWrap);
		this.wallet = (TextView) rootView.findViewById(R.id.my_wallet);
		this.price1Btn = (LinearLayout) rootView.findViewById(R.id.price_1_btn);
		this.price2Btn = (LinearLayout) rootView.findViewById(R.id.price_2_btn);
		this.price1PayBtn = (LinearLayout) rootView.findViewById(R.id.price_pay_1_btn);
		this.price2PayBtn = (LinearLayout) rootView.findViewById(R.id.price_pay_2_btn);
		this.fee1Btn = (LinearLayout) rootView.findViewById(R.id.fine_1_btn);
		this.fee2Btn = (LinearLayout) rootView.findViewById(R.id.fine_2_btn);
		this.textPrice1 = (TextView) rootView.findViewById(R.id.text_price_1);
		this.textMinute1 = (TextView) rootView.findViewById(R.id.price_1_minute_txt);
		this.textPrice2 = (TextView) rootView.findViewById(R.id.text_price_2);
		this.textMinute2 = (TextView) rootView.findViewById(R.id.price_2_minute_txt);
		this.textPricePay1 = (TextView) rootView.findViewById(R.id.text_price_pay_1);
		this.textPricePayMinute1 = (TextView) rootView.findViewById(R.id.price_pay_1_minute_txt);
		this.textPricePay2 = (TextView) rootView.findViewById(R.id.text_price_pay_2);
		this.textPricePayMinute2 = (TextView) rootView.findViewById(R.id.price_pay_2_minute_txt);
		this.fine1 = (TextView) rootView.findViewById(R.id.fine_price_1);
		this.fine2 = (TextView) rootView.findViewById(R.id.fine_price_2);
		this.progressLayout = rootView.findViewById(R.id.progressLayout);
		this.accessDeniedLayout = rootView.findViewById(R.id.access_denied);
		this.accessDeniedTxt = (TextView) rootView.findViewById(R.id.access_denied_txt);
		this.numberOfRidesCount = (TextView) rootView.findViewById(R.id.total_ride);
		this.blackRidesCount = (TextView) rootView.findViewById(R.id.total_black_ride);
		this.theyGotYouCount = (TextView) rootView.findViewById(R.id.total_fine);

		this.premiumUsersOnly = (TextView) rootView.findViewById(R.id.premium_user_only_txt);

		this.globalNumberOfRides = (TextView) rootView.findViewById(R.id.global_total_ride);
		this.globalBlackRides = (TextView) rootView.findViewById(R.id.global_total_black_ride);
		this.globalTheyGotYou = (TextView) rootView.findViewById(R.id.global_total_fine);
		this.globalWallet = (TextView) rootView.findViewById(R.id.global_wallet);
		this.globalLayout = rootView.findViewById(R.id.global_statistic_layout);
		// Hidden at the start; each request shows it and hides it again when its response or error
		// arrives.
		this.progressLayout.setVisibility(View.GONE);
		this.selectedCity = CityController.getInstance(getActivity()).getSelectedCity();
		this.securityController = ((FareBanditApplication) getActivity().getApplication())
				.getSecuritySingleton();
		// The login state is cached in a field because the response callbacks check it later,
		// after the user may have logged out.
		this.isLoggedIn = this.securityController.isLogedIn();
		// Both registrations are undone in onDestroyView; without that, callbacks would reach
		// views that no longer exist.
		this.securityController.setLoginChangeListener(this);
		CityController.getInstance(getActivity()).addChangedCityListener(this);
		// Must come after all views and the city are bound, because it may fill prices and start
		// requests at once.
		accessDeniedLayout();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		this.securityController.removeLoginChangeListener(this);
		CityController.getInstance(getActivity()).removeChangedCityListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only confirmed dialogs act; any other result code, including a cancel, leaves the wallet
		// untouched.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// The "+" buttons count as BLACKRIDE and the "-" pay buttons as BUY, using the same
			// ticket prices shown on them.
			case PRICE_1_RESULT:
				updateWallet(this.selectedCity.getTicket1Price(), AmountType.BLACKRIDE);
				break;
			case PRICE_2_RESULT:
				updateWallet(this.selectedCity.getTicket2Price(), AmountType.BLACKRIDE);
				break;
			case PRICE_1_PAY_RESULT:
				updateWallet(this.selectedCity.getTicket1Price(), AmountType.BUY);
				break;
			case PRICE_2_PAY_RESULT:
				updateWallet(this.selectedCity.getTicket2Price(), AmountType.BUY);
				break;
			case FINE_1_RESULT:
				updateWallet(this.selectedCity.getFine(), AmountType.FINE);
				break;
			case FINE_2_RESULT:
				updateWallet(this.selectedCity.getFine2(), AmountType.FINE);
				break;
			}
		}
	}

	@Override
	public void loginChanged(boolean isLoggedIn) {
		// Re-evaluates the whole screen, so logging in loads data and logging out shows the
		// access-denied panel.
		this.isLoggedIn = isLoggedIn;
		accessDeniedLayout();
	}

	@Override
	public void citySelected() {
		// Reloads the city from the controller, then redraws prices and the cached global figures
		// in the new currency without any new request.
		this.selectedCity = CityController.getInstance(getActivity()).getSelectedCity();
		setCityPrices();
		setGlobalData();
	}

	/**
	 * Lets the host retry the load, for example after a network error left isLoaded false.
	 */
	public void checkWalletLoadState() {
		if (!isLoaded) {
			accessDeniedLayout();
		}
	}

	private void accessDeniedLayout() {
		// Each logged-in call reloads personal data, may reload global data and reattaches every
		// click listener, replacing the earlier ones.
		if (this.isLoggedIn) {
			this.accessDeniedLayout.setVisibility(View.GONE);
			// Takes the singleton's current user so the request body and later updates use the
			// same object.
			this.user = this.securityController.getUser();
			setCityPrices();
			loadPersonalData();
			this.premiumUsersOnly.setVisibility(View.GONE);
			// Uses the rank cached before this refresh; setPersonalData later shows or hides the
			// global layout using the refreshed rank.
			if (user.getRank() >= PermissionSettings.GLOBAL_WALLET) {

				loadGlobalData();
			}
			setListeners();
		} else {
			// When logged out, no request is made and the old figures stay beneath the panel.
			this.accessDeniedLayout.setVisibility(View.VISIBLE);
			this.accessDeniedTxt.setText(R.string.access_denied);
		}
	}

	private void loadPersonalData() {
		// Posts the userId to Server.GET_BALANCE; a JSONException while building the body is only
		// printed, and the request is still sent.
		this.progressLayout.setVisibility(View.VISIBLE);
		String URL = Server.GET_BALANCE;
		JSONObject data = new JSONObject();
		try {
			data.put("userId", user.getId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonUTF8Request addReq = new JsonUTF8Request(Method.POST, URL, data, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// A server error object is shown as a toast, and no user field changes.
					if (response.has("error")) {
						String message = response.getJSONObject("error").getString("msg");
						Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
					} else if (response.has("balance") && isLoggedIn) {
						JSONObject balance = response.getJSONObject("balance");
						user.setBalance(balance.getInt("balance"));
						user.setFineCount(balance.getInt("fineCount"));
						user.setNegativeCount(balance.getInt("negativeCount"));
						user.setPositiveCount(balance.getInt("positiveCount"));
						user.setRank(balance.getInt("rank"));
						// Persists the refreshed user before redrawing, so the stored copy matches
						// what the screen shows.
						securityController.saveToSharedPrefs();
						setPersonalData();
						isLoaded = true;
						// Runs after isLoaded is set and the balance is updated, so the donation
						// threshold uses the new balance.
						checkToShowDonation();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// In finally, the spinner is hidden even when a field is missing and getInt
					// throws.
					progressLayout.setVisibility(View.GONE);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("DATA error", error.toString());
				Toast.makeText(getActivity(), VolleyErrorHelper.getMessage(error, getActivity()), Toast.LENGTH_LONG)
						.show();
				// A network failure reuses the access-denied panel with a no-internet message;
				// checkWalletLoadState can later retry.
				accessDeniedLayout.setVisibility(View.VISIBLE);
				accessDeniedTxt.setText(R.string.no_internet);
				progressLayout.setVisibility(View.GONE);
			}
		});
		FareBanditApplication.getInstance().addToRequestQueue(addReq, TAG);
	}

	private void checkToShowDonation() {

		// Shows the dialog only when a post has just succeeded, the balance is above 500 and more
		// than 21 days have passed since it was last shown.
		if (showDonation) {
			if (user.getBalance() > 500) {
				long nowTime = new Date().getTime();
				long lastTime = getLastTimeDonationShowToShared();
				long diffTime = nowTime - lastTime;
				// 1000*60*60*24 is 86,400,000, which fits in an int; it is stored in a long, so
				// the product with 21 (1,814,400,000) is computed in long arithmetic.
				long dayInMillisecond = 1000 * 60 * 60 * 24;
				// offer a donation at most once every 21 days
				if (diffTime > (dayInMillisecond * 21)) {
					String textHeader = getString(R.string.wallet_donation_header, user.getBalance());
					String textText = getString(R.string.wallet_donation_text);
					DonateDialog dialog = DonateDialog.newInstance(textText, textHeader);
					dialog.show(getFragmentManager(), null);
					// The time is recorded only when the dialog is actually shown, so a low
					// balance does not restart the 21-day wait.
					setLastTimeDonationShowToShared();
				}
			}
			// Cleared whether or not the dialog appeared, so later reloads without a new post skip
			// the check.
			showDonation = false;
		}

	}

	private long getLastTimeDonationShowToShared() {
		SharedPreferences shared = getActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// Defaults to 0 when nothing is stored, so on the first check the difference is the whole
		// current epoch time and the dialog can appear.
		return shared.getLong(DONATION_SHOWED_LAST_TIME_PREF_NAME, 0);
	}

	private void setLastTimeDonationShowToShared() {
		SharedPreferences shared = getActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();
		editor.putLong(DONATION_SHOWED_LAST_TIME_PREF_NAME, new Date().getTime());
		// commit writes synchronously, so the stored time is in place before any later check reads
		// it.
		editor.commit();
	}

	private void loadGlobalData() {
		this.progressLayout.setVisibility(View.VISIBLE);
		String URL = Server.GET_BALANCE;
		// Sends a GET with no body and no userId, and reads the same balance fields as the
		// personal request, except for rank.
		JsonUTF8Request addReq = new JsonUTF8Request(Method.GET, URL, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					if (response.has("error")) {
						String message = response.getJSONObject("error").getString("msg");
						Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
					} else if (response.has("balance") && isLoggedIn) {
						JSONObject balance = response.getJSONObject("balance");
						globalUser.setBalance(balance.getInt("balance"));
						globalUser.setFineCount(balance.getInt("fineCount"));
						globalUser.setNegativeCount(balance.getInt("negativeCount"));
						globalUser.setPositiveCount(balance.getInt("positiveCount"));
						setGlobalData();

					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					progressLayout.setVisibility(View.GONE);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("DATA error", error.toString());
				Toast.makeText(getActivity(), VolleyErrorHelper.getMessage(error, getActivity()), Toast.LENGTH_LONG)
						.show();
				progressLayout.setVisibility(View.GONE);
			}
		});
		FareBanditApplication.getInstance().addToRequestQueue(addReq, TAG);
	}

	private void setPersonalData() {
		this.userName.setText(this.user.getUserName());
		int balance = user.getBalance();
		// balance is kept in the base currency; convert it for EUR cities
		if (selectedCity.getCurrency().equalsIgnoreCase("EUR")) {
			// The int balance is divided by a float and rounded to the nearest whole number: 540
			// becomes 20, and 100 (about 3.70) becomes 4.
			balance = Math.round(balance / EUR_CURRENCY);
		}
		this.wallet.setText(balance + " " + selectedCity.getCurrency());
		// The color follows the sign of the unconverted balance; a negative value stays negative
		// after division, so both give the same result.
		if (this.user.getBalance() < 0) {
			this.wallet.setTextColor(getActivity().getResources().getColor(R.color.accent_red));
		} else {
			this.wallet.setTextColor(getActivity().getResources().getColor(R.color.accent_green));
		}
		// The ride total is positive plus negative counts, and the black-ride figure is the
		// positive count alone.
		this.numberOfRidesCount.setText("" + (user.getPositiveCount() + user.getNegativeCount()));
		this.blackRidesCount.setText("" + user.getPositiveCount());
		this.theyGotYouCount.setText("" + user.getFineCount());
		// Users below GLOBAL_WALLET see the premium-only notice in place of the global layout.
		if (this.user.getRank() < PermissionSettings.GLOBAL_WALLET) {
			this.globalLayout.setVisibility(View.GONE);
			this.premiumUsersOnly.setVisibility(View.VISIBLE);

		} else {
			this.globalLayout.setVisibility(View.VISIBLE);
			this.premiumUsersOnly.setVisibility(View.GONE);
		}
		// Rank icons are rebuilt after every balance refresh, because the response may change the
		// rank.
		createRanks();

	}

	private void setGlobalData() {
		// Uses whatever globalUser holds, which may be figures from an earlier response when this
		// runs from citySelected.
		this.globalNumberOfRides.setText("" + (this.globalUser.getPositiveCount() + this.globalUser.getNegativeCount()));
		this.globalBlackRides.setText("" + this.globalUser.getPositiveCount());
		this.globalTheyGotYou.setText("" + this.globalUser.getFineCount());
		int balance = globalUser.getBalance();
		// Uses the same EUR division as the personal balance, e.g. 2700 is shown as 100 EUR.
		if (selectedCity.getCurrency().equalsIgnoreCase("EUR")) {
			balance = Math.round(balance / EUR_CURRENCY);
		}
		this.globalWallet.setText(balance + " " + selectedCity.getCurrency());
	}

	public void setCityPrices() {
		// EUR prices keep their decimal part (e.g. "+1.5 EUR"), while other currencies are cast to
		// int, which drops any fraction, so 24.0 shows as "+24".
		if (this.selectedCity.getCurrency().equalsIgnoreCase("EUR")) {
			this.textPrice1.setText("+" + selectedCity.getTicket1Price() + " " + this.selectedCity.getCurrency());
			this.textPrice2.setText("+" + selectedCity.getTicket2Price() + " " + this.selectedCity.getCurrency());
			this.textPricePay1.setText("-" + selectedCity.getTicket1Price() + " " + this.selectedCity.getCurrency());
			this.textPricePay2.setText("-" + selectedCity.getTicket2Price() + " " + this.selectedCity.getCurrency());
		} else {
			this.textPrice1.setText("+" + (int) selectedCity.getTicket1Price() + " " + this.selectedCity.getCurrency());
			this.textPrice2.setText("+" + (int) selectedCity.getTicket2Price() + " " + this.selectedCity.getCurrency());
			this.textPricePay1.setText("-" + (int) selectedCity.getTicket1Price() + " "
					+ this.selectedCity.getCurrency());
			this.textPricePay2.setText("-" + (int) selectedCity.getTicket2Price() + " "
					+ this.selectedCity.getCurrency());
		}
		// Ticket durations and fines are shown without any currency conversion or casting.
		this.textMinute1.setText(this.selectedCity.getTicket1Time() + "  " + this.minutes);
		this.textMinute2.setText(this.selectedCity.getTicket2Time() + "  " + this.minutes);
		this.fine1.setText(this.selectedCity.getFine() + " " + this.selectedCity.getCurrency());
		this.fine2.setText(this.selectedCity.getFine2() + " " + this.selectedCity.getCurrency());
	}

	private void setListeners() {

		// Each dialog message is the label plus the text already shown on the button, so the
		// prompt matches the displayed price.
		this.price1Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				QuestionDialog dialog = QuestionDialog.getInstance(getActivity().getResources().getString(
						R.string.wallet_black_rideLbl)
						+ " " + textPrice1.getText(), getActivity().getResources().getString(R.string.ok));
				// The request code routes the confirmed answer back to onActivityResult on this
				// fragment.
				dialog.setTargetFragment(WalletFragment.this, PRICE_1_RESULT);
				dialog.show(getFragmentManager(), null);
			}
		});

		this.price2Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				QuestionDialog dialog = QuestionDialog.getInstance(getActivity().getResources().getString(
						R.string.wallet_black_rideLbl)
						+ " " + textPrice2.getText(), getActivity().getResources().getString(R.string.ok));
				dialog.setTargetFragment(WalletFragment.this, PRICE_2_RESULT);
				dialog.show(getFragmentManager(), null);
			}
		});

		// The pay buttons show "-" prices, and their confirmed results are recorded as BUY.
		this.price1PayBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				QuestionDialog dialog = QuestionDialog.getInstance(getActivity().getResources().getString(
						R.string.wallet_white_rideLbl)
						+ " " + textPricePay1.getText(), getActivity().getResources().getString(R.string.ok));
				dialog.setTargetFragment(WalletFragment.this, PRICE_1_PAY_RESULT);
				dialog.show(getFragmentManager(), null);
			}
		});

		this.price2PayBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				QuestionDialog dialog = QuestionDialog.getInstance(getActivity().getResources().getString(
						R.string.wallet_white_rideLbl)
						+ " " + textPricePay2.getText(), getActivity().getResources().getString(R.string.ok));
				dialog.setTargetFragment(WalletFragment.this, PRICE_2_PAY_RESULT);
				dialog.show(getFragmentManager(), null);
			}
		});

		// The fine buttons pass FINE_1_RESULT and FINE_2_RESULT, which post getFine and getFine2
		// respectively.
		this.fee1Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				QuestionDialog dialog = QuestionDialog.getInstance(getActivity().getResources().getString(
						R.string.wallet_fineLbl)
						+ " " + fine1.getText(), getActivity().getResources().getString(R.string.ok));
				dialog.setTargetFragment(WalletFragment.this, FINE_1_RESULT);
				dialog.show(getFragmentManager(), null);
			}
		});

		this.fee2Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				QuestionDialog dialog = QuestionDialog.getInstance(getActivity().getResources().getString(
						R.string.wallet_fineLbl)
						+ " " + fine2.getText(), getActivity().getResources().getString(R.string.ok));
				dialog.setTargetFragment(WalletFragment.this, FINE_2_RESULT);
				dialog.show(getFragmentManager(), null);
			}
		});
	}

	/**
	 * Sends the raw amount from the city model to Server.ADD_WALLET; no EUR conversion is applied
	 * here.
	 */
	private void updateWallet(float amount, AmountType type) {
		this.progressLayout.setVisibility(View.VISIBLE);
		String URL = Server.ADD_WALLET;
		JSONObject data = new JSONObject();
		try {
			data.put("amount", amount);
			data.put("userId", user.getId());
			// The default branch sends no type; every AmountType value has a case above.
			switch (type) {
			case BUY:
				data.put("type", 0);

				break;
			case BLACKRIDE:
				data.put("type", 1);
				break;
			case FINE:
				data.put("type", -1);
				break;
			default:
				break;
			}
			data.put("json", 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JsonUTF8Request addReq = new JsonUTF8Request(Method.POST, URL, data, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					if (response.has("error")) {
						String message = response.getJSONObject("error").getString("msg");
						Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
					} else {
						// The reply carries a "success" object holding a boolean "success"; if
						// that object is missing, the JSONException path hides the spinner.
						boolean success = response.getJSONObject("success").getBoolean("success");

						if (success) {
							// loadPersonalData only queues a request, so the flag set just after
							// is already true when its response arrives and calls
							// checkToShowDonation.
							loadPersonalData();
							showDonation = true;
						} else {
							// A false result leaves the balance untouched and only hides the
							// spinner, because no reload follows.
							Toast.makeText(getActivity(), R.string.wallet_not_success, Toast.LENGTH_SHORT).show();
							progressLayout.setVisibility(View.GONE);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					progressLayout.setVisibility(View.GONE);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("DATA error", error.toString());
				Toast.makeText(getActivity(), VolleyErrorHelper.getMessage(error, getActivity()), Toast.LENGTH_LONG)
						.show();
				progressLayout.setVisibility(View.GONE);
			}
		});
		FareBanditApplication.getInstance().addToRequestQueue(addReq, TAG);
	}

	private void createRanks() {
		// A single layout-params object is shared by all icons; each icon is 20 by 20 with a
		// 2-pixel left and top margin.
		LinearLayout.LayoutParams layPar = new LinearLayout.LayoutParams(20, 20);
		layPar.leftMargin = 2;
		layPar.topMargin = 2;

		// Ten separate ImageViews are built because a view can have only one parent, so gold and
		// grey icons cannot be reused within the row.
		ImageView rankIconGold = new ImageView(getActivity());
		rankIconGold.setImageResource(R.drawable.rank_on);
		rankIconGold.setLayoutParams(layPar);
		ImageView rankIcon1Gold = new ImageView(getActivity());
		rankIcon1Gold.setImageResource(R.drawable.rank_on);
		rankIcon1Gold.setLayoutParams(layPar);
		ImageView rankIcon2Gold = new ImageView(getActivity());
		rankIcon2Gold.setImageResource(R.drawable.rank_on);
		rankIcon2Gold.setLayoutParams(layPar);
		ImageView rankIcon3Gold = new ImageView(getActivity());
		rankIcon3Gold.setImageResource(R.drawable.rank_on);
		rankIcon3Gold.setLayoutParams(layPar);
		ImageView rankIcon4Gold = new ImageView(getActivity());
		rankIcon4Gold.setImageResource(R.drawable.rank_on);
		rankIcon4Gold.setLayoutParams(layPar);

		ImageView rankIconGrey = new ImageView(getActivity());
		rankIconGrey.setImageResource(R.drawable.rank_off);
		rankIconGrey.setLayoutParams(layPar);
		ImageView rankIcon1Grey = new ImageView(getActivity());
		rankIcon1Grey.setImageResource(R.drawable.rank_off);
		rankIcon1Grey.setLayoutParams(layPar);
		ImageView rankIcon2Grey = new ImageView(getActivity());
		rankIcon2Grey.setImageResource(R.drawable.rank_off);
		rankIcon2Grey.setLayoutParams(layPar);
		ImageView rankIcon3Grey = new ImageView(getActivity());
		rankIcon3Grey.setImageResource(R.drawable.rank_off);
		rankIcon3Grey.setLayoutParams(layPar);
		ImageView rankIcon4Grey = new ImageView(getActivity());
		rankIcon4Grey.setImageResource(R.drawable.rank_off);
		rankIcon4Grey.setLayoutParams(layPar);

		// Cleared first so repeated refreshes do not append a second row.
		rankWrap.removeAllViews();
		// Rank 1 shows five grey icons, and ranks 2 to 6 show rank-1 gold icons followed by grey
		// ones; rank 4, for example, gives three gold and two grey.
		switch (this.user.getRank()) {
		case 1:
			rankWrap.addView(rankIconGrey);
			rankWrap.addView(rankIcon1Grey);
			rankWrap.addView(rankIcon2Grey);
			rankWrap.addView(rankIcon3Grey);
			rankWrap.addView(rankIcon4Grey);
			break;
		case 2:
			rankWrap.addView(rankIconGold);
			rankWrap.addView(rankIcon1Grey);
			rankWrap.addView(rankIcon2Grey);
			rankWrap.addView(rankIcon3Grey);
			rankWrap.addView(rankIcon4Grey);
			break;
		case 3:
			rankWrap.addView(rankIconGold);
			rankWrap.addView(rankIcon1Gold);
			rankWrap.addView(rankIcon2Grey);
			rankWrap.addView(rankIcon3Grey);
			rankWrap.addView(rankIcon4Grey);
			break;
		case 4:
			rankWrap.addView(rankIconGold);
			rankWrap.addView(rankIcon1Gold);
			rankWrap.addView(rankIcon2Gold);
			rankWrap.addView(rankIcon3Grey);
			rankWrap.addView(rankIcon4Grey);
			break;
		case 5:
			rankWrap.addView(rankIconGold);
			rankWrap.addView(rankIcon1Gold);
			rankWrap.addView(rankIcon2Gold);
			rankWrap.addView(rankIcon3Gold);
			rankWrap.addView(rankIcon4Grey);
			break;
		case 6:
			rankWrap.addView(rankIconGold);
			rankWrap.addView(rankIcon1Gold);
			rankWrap.addView(rankIcon2Gold);
			rankWrap.addView(rankIcon3Gold);
			rankWrap.addView(rankIcon4Gold);
			break;
		// Any rank outside 1 to 6 shows a single gold icon.
		default:
			rankWrap.addView(rankIconGold);
			break;
		}
	}
}
