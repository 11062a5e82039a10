package com.velravik.camview.entity;

/**
 * A task queued on ThreadLinked's list.
 */
public class MyThread extends Thread {
}
