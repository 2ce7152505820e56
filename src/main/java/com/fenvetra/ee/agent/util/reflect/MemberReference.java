package com.fenvetra.ee.agent.util.reflect;

import java.lang.reflect.Member;

/** A resolved field or method together with the object it is read on. */
public class MemberReference {

    public final Member member;

    public final Object target;

    MemberReference(Member member, Object target) {
        this.member = member;
        this.target = target;
    }
}
