package com.brinonor.android.base

import androidx.fragment.app.Fragment

/**
 * 基类 Fragment
 */
open class BaseFragment : Fragment()
