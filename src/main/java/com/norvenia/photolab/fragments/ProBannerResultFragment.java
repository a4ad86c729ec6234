/*
 * A ResultFragment subclass that adds nothing of its own.
 */
package com.norvenia.photolab.fragments;

public class ProBannerResultFragment extends ResultFragment {

}
