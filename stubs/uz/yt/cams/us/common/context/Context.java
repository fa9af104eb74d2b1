// Stand-in for the uz.yt PKI library, which no registry here serves.
package uz.yt.cams.us.common.context;

/** The call context handed to the verifier; the stand-in carries nothing in it. */
public class Context {}
