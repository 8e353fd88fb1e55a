/*
 * Stand-in for com.ibm.db2.cwq.catalog.Manager, which can't be had. TableView.updateProperties
 * only passes it on, so it is empty.
 */
package com.ibm.db2.cwq.catalog;

public class Manager
{
}
