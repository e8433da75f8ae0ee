/*
 * Checks the cart tab against the backend's cart. Products added on the category tab appear after
 * switching back, and the plus and minus buttons change both the counts and the total. A
 * deselected line leaves the total and is skipped by delete, and checkout passes only the selected
 * lines on to order confirmation. Totals follow from apples at 39.90 and bananas at 19.80, which
 * are products 1 and 2 in cartCounts.
 */
package com.brinonor.android.shop

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brinonor.android.R
import com.brinonor.android.bean.OrderProduct
import com.brinonor.android.rows
import com.brinonor.android.shownTexts
import com.brinonor.android.toastText
import com.brinonor.android.view.CartFragment
import com.brinonor.android.view.ConfirmOrderActivity
import com.brinonor.android.view.MainActivity
import com.brinonor.android.view.SortFragment
import com.brinonor.android.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The cart tab: products added on another tab, quantity, total, select, delete and checkout. */
@RunWith(RobolectricTestRunner::class)
class CartTest {

    @Test
    fun cartChangesQuantityDeletesAndChecksOut() {
        shopSetUp("13900000001")
        // Position 3 opens MainActivity on the cart tab, which starts out empty.
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("Position", 3)).setup().get()
        val cart = main.supportFragmentManager.fragments.first { it is CartFragment }.requireView()
        val list = cart.findViewById<RecyclerView>(R.id.cartRV)
        val total = cart.findViewById<TextView>(R.id.payPriceTv)
        val row = { name: String -> rows(list).first { shownTexts(it).contains(name) } }
        waitUntil { cart.findViewById<View>(R.id.whiteCartGroup).visibility == View.VISIBLE }

        // added on the 分类 tab, shown once the 购物车 tab is chosen again
        val tabs = main.findViewById<ViewGroup>(R.id.bottomLL)
        tabs.getChildAt(1).performClick()
        val products = main.supportFragmentManager.fragments.first { it is SortFragment }.requireView().findViewById<RecyclerView>(R.id.productRV)
        waitUntil { rows(products).flatMap { shownTexts(it) }.contains("海南香蕉 3斤") }
        for (name in listOf("红富士苹果 5斤", "海南香蕉 3斤")) {
            // Both adds show the same toast, so it is cleared first; otherwise the second wait
            // would pass at once on the first toast.
            ShadowToast.reset()
            rows(products).first { shownTexts(it).contains(name) }.findViewById<View>(R.id.addCart).performClick()
            waitUntil { toastText() == "添加购物车成功" }
        }
        tabs.getChildAt(3).performClick()
        // One apple and one banana: 39.90 + 19.80 = 59.70.
        waitUntil { total.text.toString() == "￥59.70" }
        assertEquals(2, rows(list).size)
        // A second banana gives 39.90 + 2 × 19.80 = 79.50; a second apple then gives 2 × 39.90 + 2
        // × 19.80 = 119.40.
        row("海南香蕉 3斤").findViewById<View>(R.id.iconAdd).performClick()
        waitUntil { total.text.toString() == "￥79.50" }

        row("红富士苹果 5斤").findViewById<View>(R.id.iconAdd).performClick()
        waitUntil { total.text.toString() == "￥119.40" }
        assertEquals(mapOf(1 to 2, 2 to 2), cartCounts())
        // One banana fewer: 2 × 39.90 + 19.80 = 99.60.
        row("海南香蕉 3斤").findViewById<View>(R.id.icon_reduce).performClick()
        waitUntil { total.text.toString() == "￥99.60" }
        assertEquals(mapOf(1 to 2, 2 to 1), cartCounts())

        // delete only the selected line
        row("红富士苹果 5斤").findViewById<View>(R.id.selectCartIV).performClick()
        // With the apples deselected only the banana counts, so the total is 19.80.
        waitUntil { total.text.toString() == "￥19.80" }
        cart.findViewById<View>(R.id.clearLayout).performClick()
        confirmDialog()
        waitUntil { toastText() == "删除成功" }
        assertEquals(mapOf(1 to 2), cartCounts())
        // Clearing removes only the selected banana line. The apples that remain count again: 2 ×
        // 39.90 = 79.80.
        waitUntil { rows(list).size == 1 && total.text.toString() == "￥79.80" }

        cart.findViewById<View>(R.id.goToPayTV).performClick()
        val pay = shadowOf(main).nextStartedActivity
        assertEquals(ConfirmOrderActivity::class.java.name, pay.component?.className)
        // Checkout hands the one remaining line to ConfirmOrderActivity as OrderProduct(1, 2).
        assertEquals(listOf(OrderProduct(1, 2)), pay.getParcelableArrayListExtra<OrderProduct>("Products"))

        // With every line selected, clearing again empties the cart, which shows the empty view
        // and hides the pay bar.
        cart.findViewById<View>(R.id.clearLayout).performClick()
        confirmDialog()
        waitUntil { cart.findViewById<View>(R.id.whiteCartGroup).visibility == View.VISIBLE }
        assertEquals(View.GONE, cart.findViewById<View>(R.id.payLayout).visibility)
        assertEquals(emptyMap<Int, Int>(), cartCounts())
    }
}
