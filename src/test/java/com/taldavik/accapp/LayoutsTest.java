/*
 * Checks that every layout in layout_ids.txt holds each id its code looks up, as the listed view
 * type, and that a colour swap on a nested layout changes each view only once. readList expands
 * group and "=other" references and maps type codes into "id:Type" entries, the test adds ids
 * built by name, then each layout is inflated and every missing id or wrong type is gathered into
 * one assertion. type() turns a simple class name into a class by trying PACKAGES in order.
 */
package com.taldavik.accapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbStyleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Inflates every layout the code uses and checks that each id its classes look up is there, as the
 * type they cast it to. The list (layout_ids.txt) comes from the survey of the code: "layout id id:Type ...",
 * "@group ..." lines shared by several layouts, and "layout =other" for a layout with the same ids.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /**
     * type() tries these prefixes in this order, so a simple name found in two packages resolves
     * to the earlier one.
     */
    private static final String[] PACKAGES = {"android.widget.", "android.view.", "com.dalvevex.arbdatabase.",
            "com.taldavik.acclib.", "com.dalvevex.arbstandard.", "com.journeyapps.barcodescanner.",
            "com.dalvevex.arbimagezoom."};

    @Test
    public void everyLayoutHoldsTheViewsItsCodeLooksUp() throws Exception {
        // The map keeps file order, so layouts are inflated and faults reported in the order the
        // list gives them.
        Map<String, List<String>> layouts = readList();
        // ids looked up by name (ArbFile.getLayoutID): report columns, totals, the settings icon
        for (int i = 0; i < 34; i++) {
            for (String layout : new String[]{"report_preview", "box_preview"}) {
                layouts.get(layout).add(String.format("layout%02d:LinearLayout", i));
                layouts.get(layout).add(String.format("text%02d:TextView", i));
            }
        }
        // Only report_preview gets the totals, textTotal00 to textTotal09.
        for (int i = 0; i < 10; i++)
            layouts.get("report_preview").add(String.format("textTotal%02d:TextView", i));
        layouts.get("main").add("imageSetting:ImageView");
        layouts.get("main_vertical").add("imageSetting:ImageView");

        Context context = RuntimeEnvironment.getApplication();
        context.setTheme(android.R.style.Theme_Material_Light_DarkActionBar);
        LayoutInflater inflater = LayoutInflater.from(context);
        List<String> faults = new ArrayList<>();
        for (Map.Entry<String, List<String>> layout : layouts.entrySet()) {
            View root;
            try {
                // A key with no R.layout field, or a failing inflate, becomes a fault and the
                // layout's ids are skipped; the FrameLayout parent lets layout params resolve
                // without attaching the view.
                root = inflater.inflate(R.layout.class.getField(layout.getKey()).getInt(null), new FrameLayout(context), false);
            } catch (Exception e) {
                faults.add(layout.getKey() + ": " + e);
                continue;
            }
            for (String entry : layout.getValue()) {
                String[] idType = entry.split(":");
                // An id name absent from R.id makes getField throw, which ends the test at once
                // rather than adding a fault.
                View view = root.findViewById(R.id.class.getField(idType[0]).getInt(null));
                // An entry with no ":" only has to exist, so any View passes.
                Class<?> type = idType.length > 1 ? type(idType[1]) : View.class;
                if (view == null)
                    faults.add(layout.getKey() + ": no " + idType[0]);
                else if (!type.isInstance(view))
                    faults.add(layout.getKey() + ": " + idType[0] + " is " + view.getClass().getSimpleName() + ", not " + type.getSimpleName());
            }
        }
        // The layout count is fixed at 188, so adding or dropping a layout in the list means
        // changing this number; the message shows the real count.
        assertTrue(layouts.size() + " layouts, faults: " + faults, faults.isEmpty() && layouts.size() == 188);
    }

    @Test
    public void nestedLayoutTakesTheStyleColorsOnce() {
        ArbStyleActivity act = Robolectric.buildActivity(ArbStyleActivity.class).setup().get();
        LinearLayout root = new LinearLayout(act);
        LinearLayout nested = new LinearLayout(act);
        // setColorLayout finds the layout by id, so the root needs one.
        root.setId(View.generateViewId());
        root.setBackgroundColor(Color.RED);
        nested.setBackgroundColor(Color.RED);
        root.addView(nested);
        act.setContentView(root);

        // a swap, red to blue and blue to red, as between two styles
        ArbDbClass.ColorLayout[] swap = {new ArbDbClass.ColorLayout(act, 0, 0), new ArbDbClass.ColorLayout(act, 0, 0)};
        swap[0].colorSource = Color.RED;
        swap[0].colorTarget = Color.BLUE;
        swap[1].colorSource = Color.BLUE;
        swap[1].colorTarget = Color.RED;
        // Red maps to blue and blue back to red, so a view coloured twice would end red again;
        // both views reading blue shows each was changed once.
        act.setColorLayout(act, root.getId(), swap);

        assertEquals(Color.BLUE, ((ColorDrawable) root.getBackground()).getColor());
        assertEquals(Color.BLUE, ((ColorDrawable) nested.getBackground()).getColor());
    }

    private static Map<String, List<String>> readList() throws Exception {
        Map<String, String> codes = new HashMap<>();
        Map<String, List<String>> groups = new HashMap<>();
        Map<String, List<String>> layouts = new LinkedHashMap<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                LayoutsTest.class.getResourceAsStream("layout_ids.txt"), StandardCharsets.UTF_8))) {
            String line = in.readLine();
            // The part after "types: " (7 characters) holds space-separated code=Type pairs, each
            // split at "=".
            for (String code : line.substring(line.indexOf("types: ") + 7).split(" ")) {
                codes.put(code.split("=")[0], code.split("=")[1]);
            }
            while ((line = in.readLine()) != null) {
                List<String> words = new ArrayList<>(Arrays.asList(line.split(" ")));
                String name = words.remove(0);
                List<String> ids = new ArrayList<>();
                for (String word : words) {
                    // A "@group" or "=layout" word copies ids already read, so what it names must
                    // come earlier in the file, or get returns null and addAll throws.
                    if (word.startsWith("@"))
                        ids.addAll(groups.get(word));
                    else if (word.startsWith("="))
                        ids.addAll(layouts.get(word.substring(1)));
                    else if (word.contains(":"))
                        ids.add(word.split(":")[0] + ":" + codes.getOrDefault(word.split(":")[1], word.split(":")[1]));
                    else
                        ids.add(word);
                }
                (name.startsWith("@") ? groups : layouts).put(name, ids);
            }
        }
        return layouts;
    }

    private static Class<?> type(String simpleName) throws ClassNotFoundException {
        for (String p : PACKAGES) {
            try {
                return Class.forName(p + simpleName);
            } catch (ClassNotFoundException ignored) {
            }
        }
        // Reached only when no package in PACKAGES holds the name, which fails the test with this
        // exception.
        throw new ClassNotFoundException(simpleName);
    }
}
