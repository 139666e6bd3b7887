/**
 * Declares the application module: the platform, JavaFX, Netty, charting, logging, PDF and
 * internal library modules it reads, and the one package it exports. Being open, every package can
 * be reached by reflection at run time, which reflection-based libraries it reads, such as the XML
 * binding, can use on non-public members.
 */
open module qpowerstudio {
    requires java.base;
    requires java.logging;
    requires java.sql;
    requires java.management;
    requires java.net.http;
    requires java.desktop;
    requires jdk.xml.dom;
    requires jdk.compiler;
    requires javafx.base;
    requires javafx.controls;
    requires javafx.fxml;
    requires javafx.graphics;
    requires javafx.swing;
    requires jakarta.xml.bind;

    requires org.controlsfx.controls;

    // Netty modules
    requires netty.all;
    requires io.netty.transport;
    requires io.netty.handler;
    requires io.netty.codec;
    requires io.netty.common;
    requires io.netty.codec.http;
    requires io.netty.buffer;

    // Other external dependencies
    requires net.sourceforge.argparse4j;
    requires org.apache.commons.io;
    requires org.apache.commons.lang3;
    requires org.apache.commons.text;
    requires com.google.common;
    requires com.google.gson;
    requires nsmenufx;
    requires org.jspecify;
    requires EvalEx;
    requires org.jfree.jfreechart;
    requires org.jfree.chart.fx;

    // fx graphics to jfree
    requires org.jfree.fxgraphics2d;

    // Logging
    requires org.slf4j;
    requires org.apache.logging.log4j.core;
    requires org.apache.logging.log4j.layout.template.json;
    requires org.apache.logging.log4j;
    // Routes SLF4J 2.x logging calls to the Log4j core listed above.
    requires org.apache.logging.log4j.slf4j2.impl; // for SLF4J 2.x

    // HTML2PDF
    requires org.jsoup;
    requires flying.saucer.pdf;

    // Internal Libraries
    requires qcommon;
    requires qutilities;

    // Only application is exported for compile-time use by other modules.
    exports application;
}
