/*
 * Shows a screen of report-form thumbnails for one report type, filtered to the current report
 * language and paper size, and copies the picked form to a target file. onCreate lists the files
 * under the raw folder "print_<type>", keeps those whose names carry or lack the "ar" and "a4"
 * suffixes as hasVariantSuffix decides, and adds one tappable image per remaining name. Preview
 * bitmaps come from the assets "view" folder, whose listing is cached in assetList. A tap copies
 * the asset "reports/<name>.rpg" to reportFile and closes the screen.
 */
package acc.app.accapp;

import common.AppGlobal;

import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.AppSettings;
import acc.db.arbdatabase.ArbBaseActivity;
import acc.db.arbdatabase.DbStringHelper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;

import arb.mhm.arbstandard.ArbFile;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

public class StylePrint extends ArbBaseActivity {

	/**
	 * Target path taken from the "fileReport" extra; every tap copies its chosen form here.
	 */
	public String reportFile = "";
	public boolean isLatin = false;
	/**
	 * Listing of the assets "view" folder, read once and reused by both image loaders.
	 */
	public String[] assetList = null;

	// Class Click Listener:

	public final class ReportItemClickListener implements View.OnClickListener {

		@Override
		public final void onClick(View view) {

			try {

				// Reports/...
				String fileName = (String) view.getTag();

				// The tag set in onCreate holds the form name without extension.
				InputStream in = AppContext.context.getAssets().open("reports/" + fileName + ".rpg");

				DbStringHelper.copyToFile(in, reportFile);

				finish();

			} catch (Exception ex) {
				ArbGlobal.addError("Acc769", ex);
			}
		}
	};

	// Load Image:

	public final Bitmap loadImageIfExists(String imageName) {

		// Returns the "<imageName>.jpg" preview from the "view" assets, or null when no listed
		// file matches; a null leaves the thumbnail image empty.
		try {

			// Check if exists image:

			boolean isExists = false;

			String imgName = imageName + ".jpg";

			try {

				// The listing is read on first use only.
				if (assetList == null) {
					try {
						assetList = AppGlobal.context.getAssets().list("view");
					} catch (Exception ex) {
						ArbGlobal.addError("Acc1094", ex);
					}
				}

				for (int i = 0; i < assetList.length; i++) {

					// The name match ignores case.
					if (assetList[i].toLowerCase().equals(imgName.toLowerCase())) {

						isExists = true;
						break;
					}
				}

			} catch (Exception ex) {
				ArbGlobal.addError("Acc1094", ex);
			}

			// Load Image:

			if (isExists) {
				return loadAssetBitmap(imageName + ".jpg");
			}

		} catch (Exception ex) {
			ArbGlobal.addError("Acc1094", ex);
		}

		return null;
	}

	// Load Asset Bitmap:

	public final Bitmap loadAssetBitmap(String fileName) {

		// Scans the cached listing again and decodes the first case-insensitive match from
		// "view/"; null when there is none or the load fails.
		try {

			if (assetList == null) {
				try {
					assetList = AppGlobal.context.getAssets().list("view");
				} catch (Exception ex) {
					ArbGlobal.addError("Acc1094", ex);
				}
			}

			for (int i = 0; i < assetList.length; i++) {

				if (assetList[i].toLowerCase().equals(fileName.toLowerCase())) {

					InputStream in = AppGlobal.context.getAssets().open("view/" + fileName);
					return BitmapFactory.decodeStream(in);
				}
			}

		} catch (Exception ex) {
			ArbGlobal.addError("Acc1094", ex);
		}

		return null;
	}

	// Has Variant Suffix:

	public static boolean hasVariantSuffix(String name, String suffixCode) {

		// True when "_"+suffixCode is followed by "." or "_" at an index above 0, or when its
		// first occurrence starts three characters from the end. For code "ar": "sales_ar_a4"
		// matches the "_ar_" test and "sales_ar" matches the last test (index 5, length 8).
		if (name.indexOf("_" + suffixCode + ".") > 0) {
			return true;
		}

		if (name.indexOf("_" + suffixCode + "_") > 0) {
			return true;
		}

		if (name.indexOf("_" + suffixCode) == (name.length() - 3)) {
			return true;
		}

		return false;
	}

	// ==============================================================================================

	// Overrides:

	@Override
	public final void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.style_print);

		try {

			// typeReport chooses the raw folder, fileReport is the copy target, and isLatin feeds
			// the report-language setting.
			String report = getExtrasStr("typeReport");
			reportFile = getExtrasStr("fileReport");
			isLatin = getExtrasBool("isLatin");

			setLayoutColorAndLang();

			ArbGlobal.addMes("TypeReport: " + report);

			boolean isA4 = AppContext.isPrintA4();

			(findViewById(R.id.imageMenu)).setOnClickListener(new MenuClickListener());

			TextView titleCaption = (TextView) findViewById(R.id.textTitle);

			titleCaption.setOnClickListener(new TitleClickListener());
			titleCaption.setOnLongClickListener(new TitleLongClickListener());

			// Folder "print_" plus the lower-cased report type, listed in the next step.
			int resDirId = ArbFile.getRawID(this, "print_" + report.toLowerCase());
			LinearLayout layoutList = (LinearLayout) findViewById(R.id.layoutStyle);

			String[] allReportsStr = ArbFile.getFileArray(this, resDirId);

			// Form / File:
			titleCaption.setText(getLang(R.string.form) + " / " + reportFile);

			// All Reports:
			String[] reportsLangStr;

			// Select Report Language:

			int selectLibraryLatin = AppSettings.getReportLang(isLatin);

			// Language 1 keeps names with the "ar" suffix; any other value keeps names without it.
			if (selectLibraryLatin == 1)// Arabic
			{

				int iCount = 0;

				for (int i = 0; i < allReportsStr.length; i++) {
					if (hasVariantSuffix(allReportsStr[i], "ar")) {
						iCount++;
					}
				}

				// Each filter counts matches first to size the array, then fills it with the same
				// test, so the two passes agree.
				if (iCount != 0) {

					reportsLangStr = new String[iCount];

					int iCounter = -1;

					for (int i = 0; i < allReportsStr.length; i++) {
						if (hasVariantSuffix(allReportsStr[i], "ar")) {
							iCounter++;
							reportsLangStr[iCounter] = allReportsStr[i];
						}
					}

				} else {
					reportsLangStr = null;
				}

			} else // Latin
			{
				int iCount = 0;

				for (int i = 0; i < allReportsStr.length; i++) {
					if (!hasVariantSuffix(allReportsStr[i], "ar")) {
						iCount++;
					}
				}

				if (iCount != 0) {

					reportsLangStr = new String[iCount];

					int iCounter = -1;

					for (int i = 0; i < allReportsStr.length; i++) {
						if (!hasVariantSuffix(allReportsStr[i], "ar")) {
							iCounter++;
							reportsLangStr[iCounter] = allReportsStr[i];
						}
					}

				} else {
					reportsLangStr = null;
				}
			}

			// Select Report Format:

			String[] reportsFormatStr;

			// For A4 printing only names with the "a4" suffix stay, otherwise only those without.
			// Example with language 1 and A4: from "sales_ar_a4", "sales_ar", "sales_a4" and
			// "sales", only "sales_ar_a4" is left.
			if (isA4) {

				int iCount2 = 0;

				for (int i = 0; i < reportsLangStr.length; i++) {
					if (hasVariantSuffix(reportsLangStr[i], "a4")) {
						iCount2++;
					}
				}

				if (iCount2 != 0) {

					reportsFormatStr = new String[iCount2];

					int iCounter2 = -1;

					for (int i = 0; i < reportsLangStr.length; i++) {
						if (hasVariantSuffix(reportsLangStr[i], "a4")) {
							iCounter2++;
							reportsFormatStr[iCounter2] = reportsLangStr[i];
						}
					}

				} else {
					reportsFormatStr = null;
				}

			} else {

				int iCount2 = 0;

				for (int i = 0; i < reportsLangStr.length; i++) {
					if (hasVariantSuffix(reportsLangStr[i], "a4")) {
						continue;
					}
					iCount2++;
				}

				if (iCount2 != 0) {

					reportsFormatStr = new String[iCount2];

					int iCounter2 = -1;

					for (int i = 0; i < reportsLangStr.length; i++) {
						if (hasVariantSuffix(reportsLangStr[i], "a4")) {
							continue;
						}
						iCounter2++;
						reportsFormatStr[iCounter2] = reportsLangStr[i];
					}

				} else {
					reportsFormatStr = null;
				}
			}

			// Select Reports:

			for (int i = 0; i < reportsFormatStr.length; i++) {

				// One thumbnail per remaining name, tagged with that name for the click listener.
				ArbGlobal.addMes(reportsFormatStr[i]);

				ImageView imageView = new ImageView(this);

				imageView.setImageBitmap(loadImageIfExists(reportsFormatStr[i]));

				imageView.setPadding(10, 0, 10, 0);

				imageView
						.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

				// Height fills the strip and width wraps, and with adjusted bounds the width
				// follows the image's aspect ratio.
				imageView.setAdjustViewBounds(true);
				imageView.setTag(reportsFormatStr[i]);

				imageView.setOnClickListener(new ReportItemClickListener());

				layoutList.addView(imageView);
			}

			// Button Refresh:
			(findViewById(R.id.layoutRefresh)).setVisibility(View.GONE);

		} catch (Exception ex) {
			ArbGlobal.addError("Acc707", ex);
		}
	}
}
