/*
 * Serializable wrapper around one SubjectEntity record, so it can be written with Java
 * serialization, for example as an Intent extra. The record holds one boolean flag and four
 * strings.
 */
package com.dortatia.rrt.entity;

import java.io.Serializable;

public class SubjectListEntity implements Serializable{

    /**
     * subject : {"f":true,"t":"17","c":"261","n":"心理自助","k":"9"}
     */

    private SubjectEntity subject;

    public void setSubject(SubjectEntity subject) {
        this.subject = subject;
    }

    public SubjectEntity getSubject() {
        return subject;
    }

    /**
     * SubjectEntity is a non-static inner class, so serializing it also serializes the enclosing
     * SubjectListEntity through the hidden outer reference. This works only because the outer
     * class is Serializable too.
     */
    public class SubjectEntity implements Serializable {
        /**
         * f : true
         * t : 17
         * c : 261
         * n : 心理自助
         * k : 9
         */

        private boolean f;
        private String t;
        private String c;
        private String n;
        private String k;

        public void setF(boolean f) {
            this.f = f;
        }

        public void setT(String t) {
            this.t = t;
        }

        public void setC(String c) {
            this.c = c;
        }

        public void setN(String n) {
            this.n = n;
        }

        public void setK(String k) {
            this.k = k;
        }

        /**
         * The boolean getter uses the "is" prefix, so bean-style tools see the property as f.
         */
        public boolean isF() {
            return f;
        }

        public String getT() {
            return t;
        }

        public String getC() {
            return c;
        }

        public String getN() {
            return n;
        }

        public String getK() {
            return k;
        }
    }
}
