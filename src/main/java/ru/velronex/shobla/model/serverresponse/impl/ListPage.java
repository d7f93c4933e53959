/*
 * Plain public fields describing one page of a list: flags, offsets and total.
 */
package ru.velronex.shobla.model.serverresponse.impl;

public class ListPage {
    public boolean hasMore;
    public int start;
    public int next;
    public int total;
}
