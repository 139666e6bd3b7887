package qis.standin; public class QisStandIn { public static void main(String[] a) {} }
