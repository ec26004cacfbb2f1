/*
 * Filters admin-user records down to those with at least one nonzero POS amount, then feeds them
 * to a list view where each row shows the user's name, five formatted amounts and their total. The
 * constructor counts matches in one pass and copies them in a second pass into an exactly sized
 * array, so rowCount equals row's length once construction completes. getView inflates the row
 * layout only for non-recycled views, caches its text views in a holder stored as the view's tag,
 * and colors each row by its total flag, the selection and its parity.
 */
package com.taldavik.accapp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;

public class AdminAdapter extends BaseAdapter {
	/**
	 * Holds the filtered records; stays null when the input array is null, where rowCount 0 means
	 * the list asks for no views.
	 */
	private ArbDbClass.AdminUsers[] row = null;
	private int rowCount = 0;
	private int rowColor = 0;
	/**
	 * A value of -1 means no row is highlighted; nothing in this class changes it after
	 * construction.
	 */
	private int selectRow = -1;
	private int selectColor = -1;
	private ArbDbStyleActivity act = null;

	public AdminAdapter(ArbDbStyleActivity _act,
			ArbDbClass.AdminUsers[] _adminUsers) {
		try {
			if (_adminUsers == null) {
				rowCount = 0;
				return;
			}
			selectRow = -1;
			act = _act;
			rowCount = 0;
			for (int i = 0; i < _adminUsers.length; i++) {
				// A record is kept if any of its five amounts is nonzero, e.g. all zero except
				// cardPOS 5 is kept. This test must match the one in the copy loop exactly, or the
				// array would be filled past its end or left with null slots.
				if (_adminUsers[i].boxPOS != 0 || _adminUsers[i].bankPOS != 0
						|| _adminUsers[i].futuresPOS != 0
						|| _adminUsers[i].bondPOS != 0
						|| _adminUsers[i].cardPOS != 0) {
					rowCount++;
				}
			}
			row = new ArbDbClass.AdminUsers[rowCount];
			// Starts at -1 and is incremented before each store, so the first match lands at index
			// 0.
			int ii = -1;
			for (int i = 0; i < _adminUsers.length; i++) {
				if (_adminUsers[i].boxPOS != 0 || _adminUsers[i].bankPOS != 0
						|| _adminUsers[i].futuresPOS != 0
						|| _adminUsers[i].bondPOS != 0
						|| _adminUsers[i].cardPOS != 0) {
					ii++;
					row[ii] = _adminUsers[i];
				}
			}
			// Fetched after filtering; if an earlier step throws, rowColor stays 0 and selectColor
			// stays -1.
			rowColor = act.getResources().getColor(R.color.arb_db_back_grid);
			selectColor = act.getResources()
					.getColor(R.color.arb_db_select_row);

		} catch (Exception e) {
			Global.addError("Acc417", e);
		}
	}

	public int getCountRow() {
		return rowCount;
	}

	public double getTotalRows() {
		return rowCount;
	}

	/**
	 * Sums total() over rows not flagged isTotal; e.g. rows with totals 10 and 20 plus an isTotal
	 * row of 30 give 30.
	 */
	public double getTotalAll() {
		double tot = 0;
		try {
			for (int i = 0; i < rowCount; i++)
				if (!row[i].isTotal)
					tot = tot + row[i].total();

		} catch (Exception e) {
			Global.addError("Acc734", e);
		}
		return tot;
	}

	/**
	 * View holder so each recycled row reuses its seven TextViews instead of looking them up
	 * again.
	 */
	private class LayoutView {
		TextView textUser, textBoxPOS, textBondPOS, textBankPOS,
				textFuturesPOS, textCardPOS, textTotal;

		public LayoutView() {

		}

		public void setBackgroundColor(int color) {
			textUser.setBackgroundColor(color);
			textBoxPOS.setBackgroundColor(color);
			textBondPOS.setBackgroundColor(color);
			textBankPOS.setBackgroundColor(color);
			textFuturesPOS.setBackgroundColor(color);
			textCardPOS.setBackgroundColor(color);
			textTotal.setBackgroundColor(color);
		}

		public void setTextColor(int color) {
			textUser.setTextColor(color);
			textBoxPOS.setTextColor(color);
			textBondPOS.setTextColor(color);
			textBankPOS.setTextColor(color);
			textFuturesPOS.setTextColor(color);
			textCardPOS.setTextColor(color);
			textTotal.setTextColor(color);
		};

	}

	@Override
	public int getCount() {
		return rowCount;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			LayoutInflater inflater = act.getLayoutInflater();
			LayoutView layoutView;
			// A null convertView means there is no recycled row, so the layout is inflated and
			// each TextView is looked up and sized once.
			if (convertView == null) {
				layoutView = new LayoutView();
				convertView = inflater.inflate(R.layout.box_admin, null);

				layoutView.textUser = (TextView) convertView
						.findViewById(R.id.textUser);
				Global.setSizeTextView(layoutView.textUser);

				layoutView.textBoxPOS = (TextView) convertView
						.findViewById(R.id.textBoxPOS);
				Global.setSizeTextView(layoutView.textBoxPOS);

				layoutView.textBondPOS = (TextView) convertView
						.findViewById(R.id.textBondPOS);
				Global.setSizeTextView(layoutView.textBondPOS);

				layoutView.textBankPOS = (TextView) convertView
						.findViewById(R.id.textBankPOS);
				Global.setSizeTextView(layoutView.textBankPOS);

				layoutView.textFuturesPOS = (TextView) convertView
						.findViewById(R.id.textFuturesPOS);
				Global.setSizeTextView(layoutView.textFuturesPOS);

				layoutView.textCardPOS = (TextView) convertView
						.findViewById(R.id.textCardPOS);
				Global.setSizeTextView(layoutView.textCardPOS);

				layoutView.textTotal = (TextView) convertView
						.findViewById(R.id.textTotal);
				Global.setSizeTextView(layoutView.textTotal);

				// In SmartPos mode the card, futures and bond columns are hidden; this runs only
				// at inflation, and recycled views keep that state.
				if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos) {
					convertView.findViewById(R.id.layoutCardPOS).setVisibility(
							View.GONE);
					convertView.findViewById(R.id.layoutFuturesPOS)
							.setVisibility(View.GONE);
					convertView.findViewById(R.id.layoutBondPOS)
							.setVisibility(View.GONE);

				}

				// The tag carries the holder so the else branch can retrieve it on reuse.
				convertView.setTag(layoutView);
			} else {
				layoutView = (LayoutView) convertView.getTag();
			}

			// A null slot clears every cell, since a recycled view may still show the previous
			// row's text.
			if (row[position] != null) {
				layoutView.textUser.setText(row[position].name);
				layoutView.textBoxPOS.setText(ArbDbFormat
						.price(row[position].boxPOS));
				layoutView.textBondPOS.setText(ArbDbFormat
						.price(row[position].bondPOS));
				layoutView.textBankPOS.setText(ArbDbFormat
						.price(row[position].bankPOS));
				layoutView.textFuturesPOS.setText(ArbDbFormat
						.price(row[position].futuresPOS));
				layoutView.textCardPOS.setText(ArbDbFormat
						.price(row[position].cardPOS));
				layoutView.textTotal.setText(ArbDbFormat
						.price(row[position].total()));
			} else {
				layoutView.textUser.setText("");
				layoutView.textBoxPOS.setText("");
				layoutView.textBondPOS.setText("");
				layoutView.textBankPOS.setText("");
				layoutView.textFuturesPOS.setText("");
				layoutView.textCardPOS.setText("");
				layoutView.textTotal.setText("");
			}

			// Background priority: isTotal rows get light green, then the selected row, then even
			// positions white and odd positions rowColor; e.g. unselected, non-total position 3
			// gets rowColor.
			if (row[position] != null && row[position].isTotal)
				layoutView.setBackgroundColor(0xFFC5F4C5);
			else if (selectRow == position)
				layoutView.setBackgroundColor(selectColor);
			else if (position % 2 == 0)
				layoutView.setBackgroundColor(0xFFFFFFFF);
			else
				layoutView.setBackgroundColor(rowColor);

			layoutView.setTextColor(0xFF000000);

		} catch (Exception e) {
			Global.addError("Acc324", e);
		}
		return convertView;
	}

	/**
	 * Only asks the list to redraw; the filtered row array is not rebuilt.
	 */
	public void refresh() {
		try {
			this.notifyDataSetChanged();
		} catch (Exception e) {
			Global.addError("Acc325", e);
		}
	}

}
