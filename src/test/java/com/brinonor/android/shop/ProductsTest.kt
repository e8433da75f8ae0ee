/*
 * Exercises the category tab and the product page against the test backend. Category rows switch
 * the product list and its heading; each product row can add to the cart or open the product's
 * page, and the banner selects a category too. Cart contents are checked on the server after each
 * add. The product page test starts signed out to check the login redirect. It then signs in a
 * gold member to check the discounted price, the quantity stepper, adding to the cart and buy now.
 */
package com.brinonor.android.shop

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.brinonor.android.R
import com.brinonor.android.bean.OrderProduct
import com.brinonor.android.laidOut
import com.brinonor.android.rows
import com.brinonor.android.shownTexts
import com.brinonor.android.toastText
import com.brinonor.android.view.ConfirmOrderActivity
import com.brinonor.android.view.LoginActivity
import com.brinonor.android.view.MainActivity
import com.brinonor.android.view.ProductDetailActivity
import com.brinonor.android.view.SortFragment
import com.brinonor.android.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Categories and their products, a product's page, adding to the cart and buying now. */
@RunWith(RobolectricTestRunner::class)
class ProductsTest {

    /**
     * Every text shown in every bound row, flattened into one list, so a lookup finds a product or
     * category anywhere in the list.
     */
    private fun names(rv: RecyclerView) = rows(rv).flatMap { shownTexts(it) }

    @Test
    fun browseCategoriesAndAddToCart() {
        shopSetUp("13900000001")
        // Position 1 opens MainActivity on the tab that holds SortFragment.
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("Position", 1)).setup().get()
        val sort = main.supportFragmentManager.fragments.first { it is SortFragment }.requireView()
        val left = sort.findViewById<RecyclerView>(R.id.leftSortRV)
        val products = sort.findViewById<RecyclerView>(R.id.productRV)
        val sortName = sort.findViewById<TextView>(R.id.sortName)
        // The first category is loaded without any tap.
        waitUntil { names(products).contains("红富士苹果 5斤") }
        assertEquals("新鲜水果", sortName.text.toString())
        assertTrue(names(left).containsAll(listOf("新鲜水果", "粮油副食", "休闲零食")))

        rows(left)[2].performClick()
        waitUntil { names(products).contains("每日坚果 30袋") }
        assertEquals("休闲零食", sortName.text.toString())
        // Row 0 of the snack category is product 6.
        rows(products)[0].findViewById<View>(R.id.addCart).performClick()
        waitUntil { toastText() == "添加购物车成功" }
        assertEquals(mapOf(6 to 1), cartCounts())
        // an item taken off sale: the server refuses and the screen says why
        rows(products).first { shownTexts(it).contains("旧款饼干") }.findViewById<View>(R.id.addCart).performClick()
        waitUntil { toastText() == "商品已下架" }
        assertEquals(mapOf(6 to 1), cartCounts())

        rows(products)[1].performClick()
        // Tapping a row's body, not its cart button, starts the product page; row 1 here is
        // product 7.
        assertEquals(7, shadowOf(main).nextStartedActivity.getIntExtra("ProductId", -1))

        // the top banner leads to its own category
        rows(left)[0].performClick()
        waitUntil { names(products).contains("红富士苹果 5斤") }
        // The banner must be laid out before its pages exist as children; its first page switches
        // the list to the snack category.
        val banner = laidOut(sort.findViewById<ViewPager>(R.id.banner))
        waitUntil { laidOut(banner).childCount > 0 }
        banner.getChildAt(0).performClick()
        waitUntil { names(products).contains("每日坚果 30袋") }
        assertEquals("休闲零食", sortName.text.toString())
    }

    @Test
    fun productPageAddsToCartAndBuysNow() {
        // Nobody is signed in, so add to cart sends the user to LoginActivity instead.
        shopSetUp(null)
        val guest = Robolectric.buildActivity(ProductDetailActivity::class.java, Intent().putExtra("ProductId", 1)).setup().get()
        guest.findViewById<View>(R.id.addCartTV).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(guest).nextStartedActivity.component?.className)

        com.brinonor.android.TestBackend.login("13900000003") // gold member: 98%
        val detail = Robolectric.buildActivity(ProductDetailActivity::class.java, Intent().putExtra("ProductId", 1)).setup().get()
        waitUntil { detail.findViewById<TextView>(R.id.productName).text.toString() == "红富士苹果 5斤" }
        assertEquals("￥39.90", detail.findViewById<TextView>(R.id.priceTV).text.toString())
        // 98% of 39.90 is 39.102, shown as 39.10.
        assertEquals("￥39.10", detail.findViewById<TextView>(R.id.discountPriceTV).text.toString())

        detail.findViewById<View>(R.id.icon_plus).performClick()
        detail.findViewById<View>(R.id.icon_plus).performClick()
        detail.findViewById<View>(R.id.icon_reduce).performClick()
        // Quantity starts at 1: two plus taps and one minus give 2, and that count is what goes
        // into the cart.
        assertEquals("2", detail.findViewById<TextView>(R.id.addNumber).text.toString())
        detail.findViewById<View>(R.id.addCartTV).performClick()
        waitUntil { toastText() == "添加购物车成功" }
        assertEquals(mapOf(1 to 2), cartCounts())

        detail.findViewById<View>(R.id.buyNowTV).performClick()
        val buy = shadowOf(detail).nextStartedActivity
        assertEquals(ConfirmOrderActivity::class.java.name, buy.component?.className)
        assertEquals(listOf(OrderProduct(1, 2)), buy.getParcelableArrayListExtra<OrderProduct>("Products"))
        // The default of 1 makes the assert pass only if buy now actually sets the extra to 0.
        assertEquals(0, buy.getIntExtra("IsFromCart", 1))
    }
}
