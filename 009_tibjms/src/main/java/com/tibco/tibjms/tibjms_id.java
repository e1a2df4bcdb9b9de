/*
 * Holds the product banner and version numbers as compile-time constants; the banner is the text
 * that the version entry point prints.
 */
package com.tibco.tibjms;

class tibjms_id {

static final
String banner =
"\n" +
"Acme Enterprise Message Service\n" +
"Copyright (c) 1997-2024 Acme Corp.\n" +
"All rights reserved.\n" +
"\n" +
"Version 10.3.0 V7 2024-02-05\n";

static final
String version = "10.3.0";

static final
String build_date = "2024-02-05";

static final
int version_major = 10;

static final
int version_minor = 3;

static final
int version_update = 0;

static final
int build = 7;

}
