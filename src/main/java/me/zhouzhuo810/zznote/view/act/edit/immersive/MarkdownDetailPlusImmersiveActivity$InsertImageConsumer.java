/*
 * Acts as a consumer in an RxJava chain that inserts a batch of images one path at a time. Each
 * accepted path is checked and then compressed with BitmapUtils. The compression callback is given
 * this object, which carries the whole list and the current index, so it can move on to the next
 * path. Nothing is compressed once the activity's editor is null.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import io.reactivex.rxjava3.functions.Consumer;

import java.io.File;
import java.util.ArrayList;

import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.BitmapUtils;

/**
 * Receives one image path of a batch; the list and index let the chain continue after compression.
 */
class MarkdownDetailPlusImmersiveActivity$InsertImageConsumer implements Consumer {
    final MarkdownDetailPlusImmersiveActivity activity;
    final ArrayList val$list;
    final int val$index;

    MarkdownDetailPlusImmersiveActivity$InsertImageConsumer(MarkdownDetailPlusImmersiveActivity markdownDetailPlusImmersiveActivity, ArrayList arrayList, int i) {
        activity = markdownDetailPlusImmersiveActivity;
        val$list = arrayList;
        val$index = i;
    }

    public void insertImageFromPath(String str) {
        // On a null path or editor the chain stops here, so the images after this index are never
        // inserted.
        if (activity.editText == null || str == null) {
            ToastHelper.showShortToast(activity.getString(2131887176) + "可能是该图片没有访问权限");
        } else {
            BitmapUtils.compressPicture(new File(str), new MarkdownDetailPlusImmersiveActivity$ImageCompressCallback(this));
        }
    }

    @Override
    public void accept(Object obj) {
        // The cast assumes the chain emits String paths; any other element type throws
        // ClassCastException here.
        insertImageFromPath((String) obj);
    }
}
