package com.elnelor.data;

/** SKELETON: filled by issue 4. */
public class ExamDatabase {
}
