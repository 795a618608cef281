/* Stand-in for the app's base library (com.basecore): dialog entrance effects (the effect is not animated here). */
package com.basecore.widget.dialog;

public enum Effectstype {
    SlideBottom
}
