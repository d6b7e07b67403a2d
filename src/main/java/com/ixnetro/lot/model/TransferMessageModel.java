package com.ixnetro.lot.model;

import com.ixnetro.lot.entity.Attachment;

/** The message the action sheet acts on: its attachment and text. */
public class TransferMessageModel {
    public Attachment attachment;
    public String content;
}
