/*
 * Shows a fixed screen by loading its layout when the activity is created; it has no other
 * behaviour.
 */
package com.priririx.dapei.activity.placeholder

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.priririx.dapei.R

class PlaceHolder0Activity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_place_holder0)
    }
}
