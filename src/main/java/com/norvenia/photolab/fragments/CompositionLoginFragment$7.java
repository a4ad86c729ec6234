/*
 * Completion listener for the Google sign-out that runs when an account is already signed in. Once
 * the sign-out task completes, whether it succeeded or not, it opens the Google sign-in screen
 * with request code 9022. onActivityResult routes that code to the Google branch.
 */
package com.norvenia.photolab.fragments;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.norvenia.photolab.utils.Utils;

class CompositionLoginFragment$7 implements OnCompleteListener<Void> {
    final GoogleSignInClient client;
    final CompositionLoginFragment fragment;

    CompositionLoginFragment$7(CompositionLoginFragment compositionLoginFragment, GoogleSignInClient googleSignInClient) {
        this.fragment = compositionLoginFragment;
        this.client = googleSignInClient;
    }

    @Override
    public final void onComplete(Task<Void> task) {
        if (!Utils.isFragmentDead(this.fragment)) {
            this.fragment.startActivityForResult(this.client.getSignInIntent(), 9022);
        }
    }
}
