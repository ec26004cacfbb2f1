/*
 * A spinner whose items come from ArbDbConst.itemsTypePartPos; execute passes them, with null as
 * the middle argument, to the inherited three-argument execute.
 */
package com.dalvevex.arbdatabase;

import android.content.Context;
import android.util.AttributeSet;

public class ArbDbTypePartPos  extends ArbDbSpinner {
             public ArbDbTypePartPos(Context context) {
                        super(context);
             }

             public ArbDbTypePartPos(Context context, AttributeSet attrs) {
                        super(context, attrs);
             }

            public void execute(ArbDbStyleActivity act){
                     try {
                              // Any failure is logged under DB061 instead of reaching the caller.
                              execute(act, null, ArbDbConst.itemsTypePartPos);
                     } catch (Exception e) {
                               ArbDbGlobal.addError("DB061", e);
                     }
             }
      }
