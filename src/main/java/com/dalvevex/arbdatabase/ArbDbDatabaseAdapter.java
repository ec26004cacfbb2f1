/*
 * Lists the saved database connections, the rows of table `db` whose `IsView` is 1, in a
 * `ListView` and lets the user pick, open, edit or hide them. The constructor reads the rows into
 * `TDatabase` objects, restores the last selection from `ArbDbSetting.indexSelectDB` and attaches
 * the item-click listener. A first tap on a row selects it, and a second tap on the same row asks
 * `dbManage` to open it. `reloadSettingOffline` keeps `butOffline` enabled only while a
 * non-SQLite2 connection is selected. Per-row edit and remove areas pass their position through
 * view tags to `modifiedRow` and `removeRow`, and both hand work back to `dbManage`.
 */
package com.dalvevex.arbdatabase;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbSQLClass;
import com.dalvevex.arbstandard.ArbBaseAdapter;

public class ArbDbDatabaseAdapter extends ArbBaseAdapter {
  private ArbDbMainActivity act;
  private ListView list;

  /**
   * Number of usable entries in `rows`; every lookup and the list's item count go by this rather
   * than `rows.length`.
   */
  private int rowCount = 0;
  private int rowColor = Color.TRANSPARENT;
  public int selectRow = -1;
  /**
   * Colour loaded from resources in the constructor; the -1 placeholder is replaced before any row
   * is drawn.
   */
  private int selectColor = -1;
  public TDatabase[] rows;
  private ArbDbDatabaseManagement dbManage;
  private Button butOffline;

  /**
   * The click listener and `reloadSettingOffline` run even if loading rows failed, in which case
   * `rowCount` is 0 and the offline button is disabled.
   */
  public ArbDbDatabaseAdapter(ArbDbMainActivity activity_, ListView list_, ArbDbDatabaseManagement dbManage_, Button butOffline_) {
    int i = -1;
    try {
      list = list_;
      dbManage =  dbManage_;
      butOffline = butOffline_;
      selectRow = ArbDbSetting.indexSelectDB;

      act = activity_;
      rowColor = act.getResources().getColor(R.color.arb_db_back_grid);
      selectColor = act.getResources().getColor(R.color.arb_db_select_row);

      ArbDbCursor reciprocal = null;
      try {
        // Only visible rows are read, ordered by `Number`, so hidden rows are left out and list
        // order follows that column.
        reciprocal = ArbDbGlobal.conDB.rawQuery(" select Number, GUID, Text, Server, Database, Username, Password, Date, Type, Port from db where (IsView=1) order by Number");
        // The array is sized from the cursor's row count before iterating, and `rowCount` is
        // corrected after the loop from how many rows were actually read.
        rows = new TDatabase[rowCount = reciprocal.getCountRow()];
        reciprocal.moveToFirst();
        while (!reciprocal.isAfterLast()) {
          i++;
          rows[i] = new TDatabase("");
          // `number` is the 1-based list position shown in the row, while `id` below is `Number -
          // 1` from the table; after hidden rows the two differ, e.g. the third visible row with
          // `Number` 5 gets `number` 3 and `id` 4.
          rows[i].number = i+1;
          rows[i].guid =  reciprocal.getStr("GUID");
          rows[i].text =  reciprocal.getStr("Text");
          rows[i].server =  reciprocal.getStr("Server");
          rows[i].database =  reciprocal.getStr("Database");
          rows[i].username = reciprocal.getStr("Username");
          rows[i].password =  reciprocal.getStr("Password");
          // Stored type codes map 1 to MySQL, 2 to MSSQL, 3 to Web and 4 to ClientSQL; 0, a null
          // read or any other value falls back to SQLite2.
          int type =  reciprocal.getInt("Type");
          if(type == 3){
            rows[i].type = ArbSQLClass.TypeSQL.Web;
          }else if(type == 2){
            rows[i].type = ArbSQLClass.TypeSQL.MSSQL;
          }else if(type == 1){
            rows[i].type = ArbSQLClass.TypeSQL.MySQL;
          }else if(type == 4){
            rows[i].type = ArbSQLClass.TypeSQL.ClientSQL;
          }else {
            rows[i].type = ArbSQLClass.TypeSQL.SQLite2;
          }
          rows[i].id =  reciprocal.getInt("Number") -1;
          rows[i].port = reciprocal.getInt("Port");
          reciprocal.moveToNext();
        }
      }
      finally {
        if (reciprocal != null) {
          reciprocal.close();
        }
      }
      // `i` ends at the last filled index, so three rows read give 3; this is skipped if an
      // exception escapes the try block.
      rowCount = i+1;
    } catch(Exception ex){ ArbDbGlobal.addError("DB163", ex); }

    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
          // Tapping a different row only moves the selection; tapping the row that is already
          // selected is what opens the database.
          if(selectRow != position)
          {
            selectRow = position;
            refresh();
            reloadSettingOffline();
          } else { dbManage.openDB(); }
        } catch (Exception ex) { ArbDbGlobal.addError("DB281", ex); }
      }
    });

    // With exactly one connection it is selected automatically, overriding the saved index, so a
    // single tap opens it.
    if(rowCount == 1)
      selectRow = 0;
    reloadSettingOffline();
  }


  /**
   * No selection or no rows leaves the button disabled; otherwise it is enabled for every type
   * except SQLite2.
   */
  private void reloadSettingOffline(){
    try {
      if(selectRow == -1 || rowCount == 0)
      {
        butOffline.setEnabled(false);
        return;
      }

      butOffline.setEnabled(rows[selectRow].type != ArbSQLClass.TypeSQL.SQLite2);
    } catch (Exception ex) { ArbDbGlobal.addError("DB395", ex); }
  }
  /**
   * The first row whose GUID matches is selected and scrolled to; with no match the selection is
   * unchanged, and the button state and redraw are left to the caller.
   */
  public void setSelect(String guid) {
    try {
      for (int i = 0; i < rowCount; i++) {
        if (i < rows.length && rows[i] != null && rows[i].guid.equals(guid)) {
          selectRow = i;
          list.setSelection(i);
          break;
        }
      }
    } catch (Exception ex) { ArbDbGlobal.addError("DB164", ex); }
  }
  public int getCountRow() { return rowCount; }
  public double getTotalRows() {
    return rowCount;
  }
  public int getCount() {
    return rowCount;
  }

  /**
   * Holder stored in each row view's tag so recycled views skip the `findViewById` lookups.
   */
  private class LayoutView {
    LinearLayout linearModified;
    LinearLayout linearRemove;
    ImageView imageModified;
    ImageView imageRemove;
    TextView textNumber;
    TextView textName;

    public void setBackgroundColor(int clor) {
      textNumber.setBackgroundColor(clor);
      textName.setBackgroundColor(clor);
      linearModified.setBackgroundColor(clor);
      linearRemove.setBackgroundColor(clor);
    }
    public void setTextColor(int clor) {
      textNumber.setTextColor(clor);
      textName.setTextColor(clor);
    }
  }

  /**
   * One saved connection, filled field by field from a `db` row in the constructor above.
   */
  public static class  TDatabase {
    public String guid = "";
    public int number = 0;
    public int id = 0;
    public String text = "";
    public String server = "";
    public String database = "";
    public String username = "";
    public String password = "";
    public int port = 0;
    public ArbSQLClass.TypeSQL type = ArbSQLClass.TypeSQL.SQLite2;

    /**
     * Puts the same string into both `text` and `database`; the adapter passes an empty string and
     * then overwrites every field.
     */
    public TDatabase(String data){
      text = database = data;
    }

  }

  public Object getItem(int position) {
    return position;
  }
  public long getItemId(int position) {
    return position;
  }
  /**
   * After filling the row, the background is chosen in order: the selected row gets `selectColor`,
   * even positions white, odd positions `rowColor`, so position 3 unselected gets `rowColor`.
   */
  public View getView(int position, View convertView, ViewGroup parent) {
    try {
      int position_ = position;
      LayoutView layout;
      LayoutInflater inflater = act.getLayoutInflater();
      if (convertView == null) {
        layout = new LayoutView();
        convertView = inflater.inflate(R.layout.arb_db_box_database_management, null);
        layout.textNumber = (TextView) convertView.findViewById(R.id.textNumber);
        ArbDbGlobal.setSizeTextView(act, layout.textNumber);

        layout.textName = (TextView) convertView.findViewById(R.id.textName);
        ArbDbGlobal.setSizeTextView(act, layout.textName);
        layout.linearModified = (LinearLayout) convertView.findViewById(R.id.linearModified);
        layout.linearRemove = (LinearLayout) convertView.findViewById(R.id.linearRemove);

        layout.imageModified = (ImageView) convertView.findViewById(R.id.imageModified);
        layout.imageRemove = (ImageView) convertView.findViewById(R.id.imageRemove);
        convertView.setTag(layout);
      } else {
        layout = (LayoutView) convertView.getTag();
      }

      if (rows[position_] != null) {
        layout.textNumber.setText(Integer.toString(rows[position_].number));
        layout.textName.setText(rows[position_].text);
        layout.imageModified.setVisibility(View.VISIBLE);
        layout.imageRemove.setVisibility(View.VISIBLE);

        // The position travels in the tag because one listener class serves every row; new
        // listeners are attached on each bind, so a recycled view always reports its current
        // position.
        layout.linearModified.setTag(position_);
        layout.linearModified.setOnClickListener(new modified_click());

        layout.linearRemove.setTag(position_);
        layout.linearRemove.setOnClickListener(new remove_click());
      } else {
        layout.textNumber.setText("");
        layout.textName.setText("");
      }

      if(selectRow == position_) {
        layout.setBackgroundColor(selectColor);
      } else if (position_ % 2 == 0) {
        layout.setBackgroundColor(Color.WHITE);
      } else {
        layout.setBackgroundColor(rowColor);
      }
      layout.setTextColor(Color.BLACK);
    } catch (Exception ex) { ArbDbGlobal.addError("DB283", ex); }

    // Runs on every bind, including after an exception in the block above.
    refreshSystem();
    return convertView;
  }

  /**
   * Passes the adapter's activity, or `ArbDbGlobal.activity` when none was set, to the inherited
   * `refreshSystem` overload.
   */
  private void  refreshSystem(){
    if(act == null)
      refreshSystem(ArbDbGlobal.activity);
    else
      refreshSystem(act);
  }

  public void refresh(){
    try{
      notifyDataSetChanged();
    } catch(Exception ex){ ArbDbGlobal.addError("DB166", ex); }
  }


  /**
   * Asks for confirmation in a dialog that cannot be dismissed by tapping outside; only OK changes
   * data.
   */
  public void removeRow(final int indexRow) {
    try {
      AlertDialog.Builder buil = new AlertDialog.Builder(ArbDbGlobal.activity);
      buil.setMessage(R.string.arb_meg_delete_record);
      buil.setCancelable(false).setPositiveButton(R.string.acc_ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          try {

            // quotes in the GUID are doubled so the value stays inside the SQL literal
            String sql = "update db set IsView = "+ 0 +" where GUID = '" + String.valueOf(rows[indexRow].guid).replace("'", "''") + "' ";
            // The row is hidden by setting `IsView` to 0 rather than deleted, so the constructor's
            // `IsView=1` query leaves it out afterwards.
            ArbDbGlobal.conDB.execute(sql);

            // Hands the reload of the list to the management screen once the update has been sent.
            dbManage.reloadDatabase();

          } catch (Exception ex) { ArbDbGlobal.addError("DB236", ex); }
          finally {
            // The dialog closes whether or not the update or reload threw.
            dialog.cancel();
          }
        }
      });
      buil.setNegativeButton(R.string.acc_cancel, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          dialog.cancel();
        }
      });

      AlertDialog alert = buil.create();
      alert.show();
    } catch (Exception ex) { ArbDbGlobal.addError("DB046", ex); }
  }

  public void modifiedRow(int indexRow) {
    try {
      dbManage.showField(indexRow);
    } catch (Exception ex) { ArbDbGlobal.addError("DB047", ex); }
  }

  /**
   * A port is taken from the data only when exactly one connection exists and its port is
   * non-zero; with two or more rows the app default is returned even if ports are set.
   */
  public int getPortDef() {
    try {
      if (rowCount == 1 && rows[0].port != 0)
        return rows[0].port;
    } catch (Exception ex) { ArbDbGlobal.addError("DB047", ex); }
    return ArbDbSetting.getPortAppDef();
  }

  /**
   * Uses the first listed connection's type when any row exists, and SQLite2 when the list is
   * empty.
   */
  public ArbSQLClass.TypeSQL getTypeDef() {
    try {
      if (rowCount > 0)
        return rows[0].type;
    } catch (Exception ex) { ArbDbGlobal.addError("DB047", ex); }
    return ArbSQLClass.TypeSQL.SQLite2;
  }

  private class modified_click implements View.OnClickListener
  {
    public modified_click(){}
    @Override
    public void onClick(View v) {
      try
      {
        // The tag is the `Integer` position stored in `getView`, unboxed here; empty slots are
        // skipped.
        int pos = (int) v.getTag();
        if(pos >= 0 && rows[pos] != null)
          modifiedRow(pos);
      }
      catch(Exception ex) { ArbDbGlobal.addError("DB168", ex); }
    }
  }

  private class remove_click implements View.OnClickListener
  {
    public remove_click(){}
    @Override
    public void onClick(View v) {
      try{
        int pos = (int) v.getTag();
        if(pos >= 0 && rows[pos] != null)
          removeRow(pos);
      }
      catch(Exception ex) { ArbDbGlobal.addError("DB167", ex); }
    }
  }

}
