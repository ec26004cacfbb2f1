/*
 * Checks a saved point-of-sale bill against its item lines. The query recomputes the lines'
 * unit-converted value and quantity, and checkPos compares them with the stored Total and
 * QtyItems.
 */
package com.taldavik.accapp;

import com.dalvevex.arbsqlserver.ArbDbCursor;

public class AppCheck {
	private static String sqlStr(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Returns false when the bill is missing, or when a mismatch is found and
	 * Setting.isCheckBeforeSavingBill is on. With that setting off, a mismatch only shows a
	 * message and the method still returns true.
	 */
	public boolean checkPos(String posGUID) throws Exception {
		// التأكد من فواتير نقاط البيع قبل الحفظ
		ArbDbCursor c = null;

		try {
			String sql = " select "
					+ " sum( "
					+ "  PosItems.Price * "
					+ "  PosItems.Qty  "
					+ "  /  "
					+ "  case PosItems.Unity "
					+ "    When 1 then Materials.Unit2Fact "
					+ "    When 2 then Materials.Unit3Fact "
					+ "    When 3 then Materials.Unit4Fact "
					+ "    When 4 then Materials.Unit5Fact "
					+ "    else 1 "
					+ "   end "
					+ " + PosItems.Extra - PosItems.Disc) as res , "
					+ "  sum(PosItems.VAT) as vat, "
					+ "  sum("
					+ "   (PosItems.Qty + PosItems.BonusQty) "
					+ "   /  "
					+ "   case PosItems.Unity "
					+ "    When 1 then Materials.Unit2Fact "
					+ "    When 2 then Materials.Unit3Fact "
					+ "    When 3 then Materials.Unit4Fact "
					+ "    When 4 then Materials.Unit5Fact "
					+ "    else 1 "
					+ "   end "
					+ "  ) as QtyItemsTotal, "
					+ "  Pos.QtyItems as QtyItemsBill, "
					+ "  Pos.Total "
					+ "  from Pos "
					+ "  left join PosItems on PosItems.ParentGUID = Pos.GUID "
					+ "  left join Materials on Materials.GUID = PosItems.MaterialGUID  "
					+ "   where Pos.GUID = '" + sqlStr(posGUID) + "'  "
					+ "  group by Pos.Total, Pos.QtyItems  ";

			c = Global.con().rawQuery(sql);
			c.moveToFirst();

			if (!c.isAfterLast()) {
				double itTo = c.getDouble("res");
				double vat = c.getDouble("vat");
				double total = c.getDouble("Total");

				double itQtyTo = c.getDouble("QtyItemsTotal");
				double itQtyFat = c.getDouble("QtyItemsBill");

				double res = itTo;

				// تضاف الضريبة عندما تكون بنفس إشارة مجموع الأصناف
				if (vat > 0 && itTo > 0 || vat < 0 && itTo < 0) {
					itTo += vat;
				}

				// الفرق بين إجمالي الفاتورة ومجموع الأصناف
				res = total - itTo;

				Global.addMes("checkPos: " + res);

				if (!Global.isBalanceZero(res)) {
					Global.showMes(R.string.mes_there_error_process);
					
					if (Setting.isCheckBeforeSavingBill)
						return false;
				}

				// The quantity check is skipped when the stored QtyItems is 0. Differences are
				// judged by Global.isBalanceZero rather than by exact equality.
				if (itQtyFat != 0 && !Global.isBalanceZero(itQtyTo - itQtyFat)) {
					Global.showMes(R.string.mes_there_error_process);
					
					if (Setting.isCheckBeforeSavingBill)
						return false;
				}
			} else
				return false;
		} finally {
			if (c != null)
				c.close();
		}
		
		return true;
	}
}
