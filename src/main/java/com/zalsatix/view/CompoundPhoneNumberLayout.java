/*
 * A phone number field paired with a country-code spinner, parsed and formatted with
 * libphonenumber. setup() must run after the children are inflated, because it finds them by id.
 * It attaches an empty adapter and asks CountriesInfoUtil for the countries; when they arrive,
 * they are sorted by alpha-2 code, a country is selected from the SIM or the default region, and
 * the attached callback is told. getText joins the selected dial code with the typed number and
 * normalizes it to E.164 where possible, while setText splits a full number back into spinner
 * selection and national part. setText and setCountryCode only change the selection once the
 * country list has been filled.
 */
package com.zalsatix.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.view.ViewCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.utils.CountriesInfoUtil;
import com.zalsatix.model.jsonobjects.CountryInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class CompoundPhoneNumberLayout extends LinearLayout
{
	/**
	 * Used when setup gets a null region; it is also the region setText parses numbers against.
	 */
	public static final String DEFAULT_REGION_IF_NOT_PROVIDED = "US";
	private CountryCodesAdapter countryCodesAdapter;
	private EditText phoneNumber;
	private Spinner spinner_phone_code;
	private CountriesInfoUtil.OnCountryInfoReturned callback;
	private String defaultRegion;
	private String hint;
	private TelephonyManager telephonyManager;
	private static final String TAG = CompoundPhoneNumberLayout.class.getName();

	public CompoundPhoneNumberLayout(Context context)
	{
		super(context);
	}

	public CompoundPhoneNumberLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CompoundPhoneNumberLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Must be called before the setters that forward to phoneNumber, which is null until then.
	 * isLocked disables only the spinner; the number stays editable.
	 */
	public void setup(String defaultRegion, boolean isLocked)
	{
		if (defaultRegion == null)
		{
			defaultRegion = DEFAULT_REGION_IF_NOT_PROVIDED;
		}

		Log.i(TAG, "DefaultRegion: " + defaultRegion);

		this.defaultRegion = defaultRegion;
		this.hint = "";
		this.phoneNumber = (EditText)
			findViewById(R.id.phone_number_edit_text);
		spinner_phone_code = (Spinner)
			findViewById(R.id.spinner_phone_code);
		// The adapter keeps and refills this same list, so later setCountryInfos calls change the
		// spinner's items in place.
		countryCodesAdapter = new CountryCodesAdapter(getContext(),
			R.layout.spinner_country_code_item, R.id.textView_country_letters, new ArrayList<CountryInfo>());
		spinner_phone_code.setAdapter(countryCodesAdapter);
		spinner_phone_code.setEnabled(!isLocked);
		telephonyManager = ((TelephonyManager)
			getContext().getSystemService(Context.TELEPHONY_SERVICE));
		fetchAllCountryCodes();
	}

	private void fetchAllCountryCodes()
	{
		CountriesInfoUtil.getInstance(getContext()).getCountryInfo(
			new CountriesInfoUtil.OnCountryInfoReturned()
			{
				@Override
				public void onResultReady(Map<String, CountryInfo> countries)
				{
					List<CountryInfo> countryInfoList = new ArrayList<>(countries.values());

					Collections.sort(countryInfoList, new Comparator<CountryInfo>()
					{
						@Override
						public int compare(CountryInfo o1, CountryInfo o2)
						{
							// Case-sensitive alpha-2 order, e.g. "DE" sorts before "FR".
							return o1.getAlpha2Code().compareTo(o2.getAlpha2Code());
						}
					});

					countryCodesAdapter.setCountryInfos(countryInfoList);

					// The SIM country wins over defaultRegion; a phone without a SIM reports an
					// empty one. If neither matches a loaded country, the selection is left as it
					// was.
					String countryISO = getPhoneISO();

					// Matching ignores case, so a lowercase SIM code like "de" finds the "DE"
					// entry.
					CountryInfo countryInfo = countryCodesAdapter.getFromAlpha2Code(TextUtils.isEmpty(countryISO) ? defaultRegion : countryISO);
					// A SIM country that is absent from the loaded list falls back to
					// defaultRegion.
					if (countryInfo == null) countryInfo = countryCodesAdapter.getFromAlpha2Code(defaultRegion);

					if (countryInfo == null)
					{
						if (callback != null) callback.onResultReady(countries);
						return;
					}

					// countryInfo is an element of the adapter's list, so getPosition finds its
					// index.
					spinner_phone_code.setSelection(countryCodesAdapter.getPosition(countryInfo));
					// Tells an attached caller that the list is ready, so setText and setCountryCode work now.
					if (callback != null) callback.onResultReady(countries);
				}
			}
		);
	}

	/**
	 * This and the following setters forward to the number field and need setup() to have run
	 * first.
	 */
	public void setInputType(int inputType)
	{
		phoneNumber.setInputType(inputType);
	}

	public void setHint(String hint)
	{
		this.hint = hint;
		updateHints();
	}

	private void updateHints()
	{
		phoneNumber.setHint(hint);
	}

	private String getPhoneISO()
	{
		String iso = null;

		// CDMA phones and missing telephony give null, so the caller uses defaultRegion.
		if (telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
		{
			iso = telephonyManager.getSimCountryIso();
			Log.d(TAG, "country ISO= " + iso);
		}

		return iso;
	}

	public void setHintTextColor(int color)
	{
		phoneNumber.setHintTextColor(color);
	}

	public void setTextColor(int color)
	{
		phoneNumber.setTextColor(color);
	}

	public void setTextSize(int size)
	{
		phoneNumber.setTextSize(size);
	}

	public void setBaseColor(int color)
	{
		colorEditText(phoneNumber, color);
	}

	/**
	 * From Lollipop on, a tint list is set on the background. Earlier versions color a new
	 * drawable built from the shared constant state, so other views using the same background keep
	 * their color; only without a constant state is the existing background filtered in place.
	 */
	private void colorEditText(EditText editText, int textColor)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			ViewCompat.setBackgroundTintList(editText, ColorStateList.valueOf(textColor));
		}
		else
		{
			final PorterDuff.Mode mMode = PorterDuff.Mode.SRC_ATOP;
			Drawable.ConstantState constantState = editText.getBackground().getConstantState();
			if (constantState != null)
			{
				Drawable drawable = constantState.newDrawable();
				drawable.setColorFilter(textColor, mMode);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				{
					editText.setBackground(drawable);
				}
				else
				{
					editText.setBackgroundDrawable(drawable);
				}
			}
			else
			{
				editText.getBackground().setColorFilter(textColor, mMode);
			}

		}
	}

	/**
	 * Both background setters forward to the number field, not to this layout. Before setup() has
	 * found the field, e.g. for a background attribute applied while inflating, it stays on this
	 * layout.
	 */
	@Override
	public void setBackgroundDrawable(Drawable d)
	{
		if (phoneNumber == null) super.setBackgroundDrawable(d);
		else phoneNumber.setBackgroundDrawable(d);
	}

	@Override
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
	public void setBackground(Drawable d)
	{
		if (phoneNumber == null) super.setBackground(d);
		else phoneNumber.setBackground(d);
	}

	/**
	 * Returns "" for an empty field. Example: selected code "49" and typed "030 123456" give
	 * "+49", region DE, and "+4930123456" in E.164. If parsing fails, the result is "+49030
	 * 123456". With no country selected, the typed text is returned as it is.
	 */
	public String getText()
	{
		PhoneNumberUtil instance = PhoneNumberUtil.getInstance();
		CountryInfo selected = (CountryInfo) spinner_phone_code.getSelectedItem();
		// No country is selected until the asynchronous list has loaded.
		String country_code = selected == null ? "" : selected.getPhoneNumberCountryCode();
		String national_number = phoneNumber.getText().toString();

		if (national_number == null || national_number.isEmpty())
		{
			return "";
		}

		// Normalizes "0049" and "49" to "+49"; an empty code stays empty.
		if (!country_code.isEmpty() && !country_code.startsWith("+"))
		{
			if (country_code.startsWith("00"))
			{
				country_code = country_code.substring(2);
			}
			country_code = "+" + country_code;
		}

		String returnedNumber = country_code + national_number;

		// defaultRegion is null only if setup() has not run, and then no parsing is tried.
		if (defaultRegion != null)
		{
			String regionCode = null;
			try
			{
				if (!country_code.isEmpty())
				{
					// After normalization the code starts with "+", so the digits begin at index
					// 1. A non-numeric code is caught below and leaves regionCode null, falling
					// back to plain concatenation.
					int indexOfPlus = country_code.indexOf("+");
					if (indexOfPlus < 0)
					{
						indexOfPlus = 0;
					}
					else
					{
						indexOfPlus++;
					}
					regionCode = instance.getRegionCodeForCountryCode(Integer.valueOf(country_code.substring(indexOfPlus)));
				}
			}
			catch (NumberFormatException ignored)
			{
			}
			if (regionCode != null)
			{
				try
				{
					Phonenumber.PhoneNumber phoneNumber = instance.parse(national_number, regionCode);
					returnedNumber = instance.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
					// An extension is kept after "#", e.g. "+4930123456#12".
					if (phoneNumber.hasExtension())
					{
						returnedNumber += "#" + phoneNumber.getExtension();
					}
				}
				catch (NumberParseException e)
				{
					returnedNumber = country_code + national_number;
				}
			}
		}
		Log.i(TAG, "Returned Number: " + returnedNumber);
		return returnedNumber;
	}

	/**
	 * A number without "+" is read as a national number of defaultRegion. Example: "+49 30 123456"
	 * selects DE and puts "30123456" in the field. If the country is not in the loaded list, both
	 * spinner and field stay unchanged; parse errors are printed and ignored.
	 */
	public void setText(String number)
	{
		PhoneNumberUtil instance = PhoneNumberUtil.getInstance();
		try
		{
			Phonenumber.PhoneNumber phoneNumber = instance.parse(number, defaultRegion);

			String country_code = instance.getRegionCodeForCountryCode(phoneNumber.getCountryCode()).toLowerCase();

			CountryInfo countryInfo = countryCodesAdapter.getFromAlpha2Code(country_code);

			if (countryInfo == null)
				return;

			spinner_phone_code.setSelection(countryCodesAdapter.getPosition(countryInfo));

			String returnedNumber = instance.getNationalSignificantNumber(phoneNumber);
			if (phoneNumber.hasExtension())
			{
				returnedNumber += "#" + phoneNumber.getExtension();
			}
			this.phoneNumber.setText(returnedNumber);

		}
		catch (NumberParseException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Accepts "+49", "0049" or "49" and selects the matching country. It does nothing before
	 * setup() or when no loaded country matches.
	 */
	public void setCountryCode(String code)
	{
		if (countryCodesAdapter == null)
			return;

		if (code.startsWith("+"))
		{
			code = code.substring(1);
		}

		if (code.startsWith("00"))
		{
			code = code.substring(2);
		}

		String region = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(Integer.parseInt(code)).toLowerCase();

		CountryInfo countryInfo = countryCodesAdapter.getFromAlpha2Code(region);

		if (countryInfo == null)
			return;

		spinner_phone_code.setSelection(countryCodesAdapter.getPosition(countryInfo));
	}

	/**
	 * Called after each country load, including when no country could be selected, so it must be
	 * attached before the load completes.
	 */
	public void attachOnInfoReturnedCallback(CountriesInfoUtil.OnCountryInfoReturned callback)
	{
		this.callback = callback;
	}

	private class CountryCodesAdapter extends ArrayAdapter<CountryInfo>
	{
		private List<CountryInfo> countryInfos;
		private PhoneNumberUtil util;

		public CountryCodesAdapter(@NonNull Context context, @LayoutRes int resource, @IdRes int textViewResourceId, @NonNull List<CountryInfo> objects)
		{
			super(context, resource, textViewResourceId, objects);
			this.util = PhoneNumberUtil.getInstance();
			// This is the same list handed to super, so clearing and refilling it changes the
			// adapter's items.
			this.countryInfos = objects;
		}

		public void setCountryInfos(@NonNull List<CountryInfo> countryInfos)
		{
			this.countryInfos.clear();
			this.countryInfos.addAll(countryInfos);
			notifyDataSetChanged();
		}

		public @Nullable
		List<CountryInfo> getCountryInfos()
		{
			return countryInfos;
		}

		@Override
		public @NonNull
		View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
		{
			return getRowView(position, convertView, parent);
		}

		@Override
		public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
		{
			return getRowView(position, convertView, parent);
		}

		/**
		 * Ids come from the alpha-2 code's hash, so they follow the country rather than its
		 * position.
		 */
		@Override
		public long getItemId(int position)
		{
			CountryInfo countryInfo = getItem(position);

			if (countryInfo == null)
				return super.getItemId(position);

			return countryInfo.getAlpha2Code().hashCode();
		}

		/**
		 * Builds both the closed and the drop-down row. The flag comes from the asset
		 * flags/<lowercase code>.png; if it cannot be opened, the error is printed and the row is
		 * returned without a new flag.
		 */
		private View getRowView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_country_code_item, parent, false);
			}

			CountryInfo countryInfo = getItem(position);

			if (countryInfo == null)
			{
				return convertView;
			}

			ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView_flag);
			TextView textView_country_letters = (TextView) convertView.findViewById(R.id.textView_country_letters);
			TextView textView_country_code = (TextView) convertView.findViewById(R.id.textView_country_code);

			textView_country_code.setText("+" + countryInfo.getPhoneNumberCountryCode());
			textView_country_letters.setText("(" + countryInfo.getAlpha2Code() + ")");

			String assetPath = "flags/" + countryInfo.getAlpha2Code().toLowerCase() + ".png";

			try
			{
				InputStream is = getResources().getAssets().open(assetPath);
				imageView.setImageDrawable( Drawable.createFromStream(is, null));
				is.close();
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}

			return convertView;
		}

		/**
		 * Case-insensitive linear scan that returns the first match; a null code or no match
		 * returns null.
		 */
		public CountryInfo getFromAlpha2Code(String alpha2Code)
		{
			if (alpha2Code == null)
			{
				return null;
			}

			for (CountryInfo countryInfo : countryInfos)
			{
				if (countryInfo.getAlpha2Code().toLowerCase().equals(alpha2Code.toLowerCase()))
				{
					return countryInfo;
				}
			}

			return null;
		}
	}
}
