/*
 * Manual load driver: registers the round-robin socket factory for http, then starts 20 threads,
 * one every 3 seconds, each sending a GET through one shared pooled client and printing the body.
 */
package com.brarolix.mt.rri;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Test {

    public static void main(String[] args) throws Exception {

        BasicConfigurator.configure();
        Logger.getLogger("org.apache").setLevel(Level.INFO);
        Logger.getLogger("httpclient").setLevel(Level.INFO);

        // Must run before any request, so that http connections are opened by RRSocketFactory
        // instead of the default factory.
        RRSocketFactory.register();

        HttpClient client = new HttpClient(new MultiThreadedHttpConnectionManager());
        // The limits of 50 exceed the 20 threads, so no request waits for a pooled connection.
        client.getHttpConnectionManager().getParams().setMaxTotalConnections(50);
        client.getHttpConnectionManager().getParams().setDefaultMaxConnectionsPerHost(50);

        System.out.println("Starting..." + client.getHttpConnectionManager().getParams().isStaleCheckingEnabled());

        // 20 iterations with a 3000 ms sleep take about 60 seconds, and requests overlap only when
        // a response takes longer than 3 seconds.
        for (int i = 0; i < 20; i++) {
            new Thread() {
                @Override
                public void run() {
                    GetMethod get = new GetMethod("http://service.example:10001/version");
                    try {
                        client.executeMethod(get);
                        System.out.println(get.getResponseBodyAsString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
            System.out.println("Request " + i);
            Thread.sleep(3000);
        }

    }

}
