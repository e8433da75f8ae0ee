package com.brinonor.android.global

/** RxBus event: closes every page, or only the pages of [activity]. */
class ExitEvent(val activity: Class<*>? = null)

/** RxBus event: the main screen shows the tab at [index]. */
class ChooseMainTabEvent(val index: Int)

/** RxBus event: the main screen opens the category tab at [categoryId]. */
class ChooseSortEvent(val categoryId: Int)

/** RxBus event: the main screen checks for a new version. */
class CheckUpdateEvent
