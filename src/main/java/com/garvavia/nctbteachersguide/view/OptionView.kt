/*
 * Displays an option row with a text and an icon, first set from XML attributes and later
 * replaceable through setText and setImage.
 */
package com.garvavia.nctbteachersguide.view

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.LayoutInflater

import com.garvavia.nctbteachersguide.R
import kotlinx.android.synthetic.main.item_option.view.*

class OptionView(context: Context, attributeSet: AttributeSet) : ConstraintLayout(context, attributeSet) {

    init {
        // Attaching to this layout makes tvItemText and ivItemIcon children of this view, so the
        // synthetic lookups below can find them.
        LayoutInflater.from(context).inflate(R.layout.item_option, this, true)
        val typedArray = context.obtainStyledAttributes(attributeSet,R.styleable.OptionView,0,0)
        val text = typedArray.getString(R.styleable.OptionView_optionText)
        // Without optionIcon the launcher icon is shown.
        val resourceId = typedArray.getResourceId(R.styleable.OptionView_optionIcon,R.mipmap.ic_launcher)
        // Both values are read before the typed array is released.
        typedArray.recycle()

        tvItemText.text = text
        ivItemIcon.setImageResource(resourceId)
    }

    fun setText(text : String){
        tvItemText.text = text
    }

    fun setImage(resourceId: Int){
        ivItemIcon.setImageResource(resourceId)
    }


}
